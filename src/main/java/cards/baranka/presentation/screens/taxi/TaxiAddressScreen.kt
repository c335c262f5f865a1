/*
 * Wraps a LinearLayout holding a label and an address TextView, letting callers set the address
 * text, switch the label between the from and to strings, swap the address colour between two
 * resources, and set the label's left margin in dp.
 */
package cards.baranka.presentation.screens.taxi

import android.widget.LinearLayout
import android.widget.TextView

import cards.baranka.R
import cards.baranka.presentation.screens.ScreenView

class TaxiAddressScreen(view: LinearLayout) : ScreenView<LinearLayout>(view) {

    //region variables

    private val destinationLabelTextView: TextView = view.findViewById(R.id.address_destination_label_text_view)

    private val destinationTextView: TextView = view.findViewById(R.id.address_destination_text_view)

    //endregion

    init {
        // Applies the inactive colour at construction, so the address keeps it until active() is
        // called.
        inactive()
    }

    //region public fun
    fun active() {
        destinationTextView.setTextColor(screenView.resources.getColor(R.color.taxi_address_destination_active))
    }

    fun inactive() {
        destinationTextView.setTextColor(screenView.resources.getColor(R.color.taxi_address_destination))
    }

    fun fromLabel() {
        destinationLabelTextView.text = screenView.resources.getString(R.string.taxi_address_destination_label_from)
    }

    fun toLabel() {
        destinationLabelTextView.text = screenView.resources.getString(R.string.taxi_address_destination_label_to)
    }

    fun setAddress(address: String) {
        destinationTextView.text = address
    }

    fun setStartMargin(dp: Int) {
        // The cast throws ClassCastException unless the label's layout params are
        // LinearLayout.LayoutParams; the margin is then written into that same object.
        val layoutParams = destinationLabelTextView.layoutParams as LinearLayout.LayoutParams
        layoutParams.leftMargin = dpToPx(dp.toFloat()).toInt()
    }
    //endregion
}
