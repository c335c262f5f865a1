// Stand-in for redmadrobot input-mask's MaskedTextChangedListener (not served): formats the field
// with the mask as it is typed in, keeping the caret in place; typing (or focusing) adds the fixed
// text that follows, deleting does not.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

/**
 * The library's listener can also pass the extracted value, and whether the mask is filled, to a
 * value listener; this one takes none and only rewrites the field.
 */
open class MaskedTextChangedListener(format: String, private val field: EditText) :
    TextWatcher, View.OnFocusChangeListener {

    private val mask = Mask(format)
    private var caretPosition = 0
    private var inserted = false
    private var formatting = false

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        caretPosition = start + count
        inserted = count > 0
    }

    override fun afterTextChanged(edit: Editable) {
        if (!formatting) show(mask.apply(CaretString(edit.toString(), caretPosition), inserted))
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            val text = field.text.toString()
            show(mask.apply(CaretString(text, text.length), true))
        }
    }

    private fun show(result: Mask.Result) {
        formatting = true
        field.setText(result.formattedText.string)
        field.setSelection(minOf(result.formattedText.caretPosition, field.text.length))
        formatting = false
    }
}
