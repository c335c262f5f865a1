package cards.baranka.presentation.screens.registration

import android.view.KeyEvent
import android.widget.TextView

// Consumes every editor action of the pin code fields
object PinCodeActionListener : TextView.OnEditorActionListener {

    /**
     * Returning true marks the action as handled, so its default handling is skipped.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return true

    }
}
