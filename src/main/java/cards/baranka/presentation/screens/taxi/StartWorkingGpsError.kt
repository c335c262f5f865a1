/*
 * Reacts to a start-working failure: it stops the loading indicator, sets the working state back
 * to OFFLINE without firing its listener, then shows a dialog asking to turn on GPS.
 */
package cards.baranka.presentation.screens.taxi

import androidx.appcompat.app.AlertDialog

import cards.baranka.R
import cards.baranka.data.local.IsWorking

internal class StartWorkingGpsError(
    private val taxiScreen: TaxiScreen
) : () -> Unit {

    override fun invoke() {
        taxiScreen.hideLoading()
        taxiScreen.setIsWorkingWithoutListener(IsWorking.OFFLINE)

        AlertDialog.Builder(taxiScreen.screen.context).apply {
            setMessage(context.getString(R.string.taxi_error_turn_on_gps))
            setPositiveButton("OK", { dialog, _ -> dialog.dismiss() })
            show()
        }
    }
}
