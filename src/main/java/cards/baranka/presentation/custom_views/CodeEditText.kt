/*
 * Reports backspace in an empty slot on both input paths, key events and soft-keyboard text
 * deletion, then lets the delete proceed as usual. The callback is a single slot: setting another
 * replaces it, null clears it.
 */
package cards.baranka.presentation.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper

import androidx.appcompat.widget.AppCompatEditText

/**
 * One slot of a code or PIN; backspace in an empty slot is reported, so the screen can step back
 * to the previous slot.
 */
class CodeEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    constructor(context: Context) : this(context, null)

    interface IEmptyBackspaceCallback {
        fun callback()
    }

    private var emptyBackspaceCallback: IEmptyBackspaceCallback? = null

    fun setEmptyBackspaceCallback(callback: IEmptyBackspaceCallback?) {
        emptyBackspaceCallback = callback
    }

    // Hardware keys, and soft keyboards that send DEL as a key event, arrive here.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The callback runs before super, while the field is still empty, and the key is still
        // passed on.
        if (keyCode == KeyEvent.KEYCODE_DEL && text.isNullOrEmpty()) emptyBackspaceCallback?.callback()
        return super.onKeyDown(keyCode, event)
    }

    // Other soft keyboards delete the character before the cursor instead of sending a key.
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // Returns null, as super did, when there is no connection to wrap.
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        return object : InputConnectionWrapper(connection, true) {
            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Example: one backspace sends (1, 0) and reports when the slot is empty; a wider
                // delete never reports.
                if (beforeLength == 1 && afterLength == 0 && this@CodeEditText.text.isNullOrEmpty()) emptyBackspaceCallback?.callback()
                return super.deleteSurroundingText(beforeLength, afterLength)
            }
        }
    }
}
