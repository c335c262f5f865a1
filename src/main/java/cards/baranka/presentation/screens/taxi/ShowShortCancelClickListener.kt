/*
 * On click, asks the user in a yes/no dialog to confirm cancelling the order. Only the yes button
 * sends the screen's current order to the view model as CANCELLED_BY_DRIVER.
 */
package cards.baranka.presentation.screens.taxi

import android.view.View

import androidx.appcompat.app.AlertDialog

import cards.baranka.R
import cards.baranka.data.local.OrderState

internal class ShowShortCancelClickListener(
    private val taxiScreen: TaxiScreen
) : View.OnClickListener {

    override fun onClick(v: View?) {
        AlertDialog.Builder(taxiScreen.screen.context).apply {
            setTitle(context.getString(R.string.taxi_cancel_order_title))
            setMessage(context.getString(R.string.taxi_cancel_order_text))

            val yes = context.getString(R.string.yes).uppercase()
            // currentOrder is forced with !!, so pressing yes throws if the screen holds no order
            // at that moment.
            setPositiveButton(yes) { _, _ ->
                taxiScreen
                    .taxiViewModel
                    .updateOrder(taxiScreen.currentOrder!!, OrderState.CANCELLED_BY_DRIVER)
            }

            val no = context.getString(R.string.no).uppercase()
            setNegativeButton(no, { dialog, _ -> dialog.dismiss() })

            show()
        }
    }

}
