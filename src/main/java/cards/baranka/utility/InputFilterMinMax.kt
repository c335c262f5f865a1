/*
 * Rebuilds the text as it would read after the edit and keeps only its digits. It then accepts the
 * edit by returning null, or rejects it by returning "" so nothing is inserted.
 */
package cards.baranka.utility

import android.text.InputFilter
import android.text.Spanned

/**
 * Refuses an edit whose resulting number is outside min..max. Only the digits count, as the sum
 * fields end in " ₽"; a field without digits stays allowed so the last digit can be deleted.
 */
class InputFilterMinMax(min: String, max: String) : InputFilter {
    private val min = min.toLong()
    private val max = max.toLong()

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // Before, inserted text, after. For example, with "5 ₽" and a 0 typed after the 5, the
        // result is "50 ₽", whose digits are "50".
        val result = (dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)).filter { it.isDigit() }
        if (result.isEmpty()) return null
        // Null when the digits overflow Long, which then counts as out of range.
        val value = result.toLongOrNull()
        // For example, with min 1 and max 1000, "1500" is refused and the field keeps its old
        // text, while "999" is accepted.
        return if (value != null && value in min..max) null else ""
    }
}
