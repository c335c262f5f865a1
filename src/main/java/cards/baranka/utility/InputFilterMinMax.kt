package cards.baranka.utility

import android.text.InputFilter
import android.text.Spanned

/**
 * Refuses an edit whose resulting text is a number outside min..max or not a number; an empty
 * field stays allowed so the last digit can be deleted.
 */
class InputFilterMinMax(min: String, max: String) : InputFilter {
    private val min = min.toLong()
    private val max = max.toLong()

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)
        if (result.isEmpty()) return null
        val value = result.toLongOrNull()
        return if (value != null && value in min..max) null else ""
    }
}
