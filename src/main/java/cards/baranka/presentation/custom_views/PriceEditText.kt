/*
 * Keeps a ruble sign at the end of the typed price. The watcher appends the sign after the first
 * character, empties the field when only the sign is left, and shortens text that runs more than
 * three characters past a comma. The selection override keeps the cursor from moving past the
 * sign.
 */
package cards.baranka.presentation.custom_views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText

const val rub = "₽"

class PriceEditText(context: Context?, attrs: AttributeSet?) : EditText(context, attrs) {

    init {

        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // A lone sign means the last digit was just deleted, so the field is cleared
                // instead of showing only the sign.
                val isDeleting = s.length == 1 && s[0].toString() == rub
                if (s.isEmpty())
                    return
                if (isDeleting) {
                    s.clear()
                    return
                }
                if (!s.endsWith(rub)) {
                    s.append(rub)
                    // The cursor goes before the sign, so new digits land ahead of it.
                    setSelection(s.length - 1)
                }

                val separator = s.indexOf(',', 0)
                if (separator > -1 && s.length - separator > 4) {
                    s.replace(separator, s.length, s.subSequence(separator, separator + 3))
                }
            }
        })
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {

        if (selEnd == text.length && text.endsWith(rub))
            setSelection(text.length - 1)
    }
}
