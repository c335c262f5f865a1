package cards.baranka.presentation.screens.taxi

import android.content.DialogInterface

/** Dialog button listener for the start-working flow that just closes the dialog. */
internal object StartWorkingDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Ignores which button was pressed, so every button only closes the dialog.
        dialog.dismiss()
    }
}
