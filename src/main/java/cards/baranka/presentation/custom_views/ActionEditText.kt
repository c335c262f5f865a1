/*
 * EditText that keeps AppCompatEditText's text handling and changes only the IME options handed to
 * the keyboard when it connects.
 */
package cards.baranka.presentation.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import androidx.appcompat.widget.AppCompatEditText

/**
 * A multi-line field whose Enter key is the keyboard's Done action instead of a new line.
 */
class ActionEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    /**
     * For creation from code; layout inflation uses the two-argument constructor.
     */
    constructor(context: Context) : this(context, null)

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs)
        // Multi-line fields ask the keyboard for no Enter action; replace that with Done.
        outAttrs.imeOptions = (outAttrs.imeOptions and EditorInfo.IME_MASK_ACTION.inv() and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()) or
                EditorInfo.IME_ACTION_DONE
        return connection
    }
}
