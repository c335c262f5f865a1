/*
 * Shows the end-of-trip summary for a taxi order. setOrder makes the screen visible, fills the
 * pickup and destination rows, renders the price with a bold amount and a plain ruble sign, and
 * picks a message by payment type. The finish button only hides the screen again. The formatter
 * and bold span live in the companion, so every instance shares them.
 */
package cards.baranka.presentation.screens.taxi

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cards.baranka.R
import cards.baranka.presentation.screens.ScreenView
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

class TaxiFinishOrderScreen(view: FrameLayout) : ScreenView<FrameLayout>(view) {
    private val summaryTextView : TextView = screenView.findViewById(R.id.taxi_finish_order_summary_text)
    private val priceTextView: TextView = screenView.findViewById(R.id.taxi_finish_order_price_text)
    private val paymentTypeTextView : TextView = screenView.findViewById(R.id.taxi_finish_order_payment_type_text)
    private val fromAddressScreenView: TaxiAddressScreen
    private val toAddressScreenView: TaxiAddressScreen


    init {
        // Both address rows are TaxiAddressScreen views with no start margin; only the destination
        // row is switched with toLabel().
        fromAddressScreenView = TaxiAddressScreen(screenView.findViewById<LinearLayout>(R.id.taxi_finish_order_address_from_layout))
        fromAddressScreenView.setStartMargin(0)
        toAddressScreenView = TaxiAddressScreen(screenView.findViewById<LinearLayout>(R.id.taxi_finish_order_address_to_layout))
        toAddressScreenView.setStartMargin(0)
        toAddressScreenView.toLabel()
        screenView.findViewById<Button>(R.id.taxi_finish_order_button).setOnClickListener {
            hide()
        }
    }

    @SuppressLint("SetTextI18n")
    fun setOrder(order: Order, finishOrder: FinishOrder) {
        show()
        fromAddressScreenView.setAddress(order.fromAddress.name)
        toAddressScreenView.setAddress(order.toAddress.name)

        // For a price of 1250 the formatter gives "1 250", so priceText is "1 250 ₽" (length 7),
        // and the bold span covers indices 0 to 5.
        val priceText = decimalFormat.format(finishOrder.price) + " \u20BD"
        val price = SpannableStringBuilder(priceText)
        // Bold the amount only, leaving the trailing " ₽" plain
        price.setSpan(boldSpan, 0, priceText.length - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        priceTextView.text = price
        // Cash payments get a reminder to take the money from the passenger, while card payments
        // get a short note.
        val paymentTypeText = when (finishOrder.paymentType) {
            PaymentType.CASH -> "Оплата наличными! Не забудьте взять деньги у пассажира"
            PaymentType.CARD -> "Оплата картой"
        }
        paymentTypeTextView.text = paymentTypeText
    }

    private companion object {
        private val boldSpan: StyleSpan = StyleSpan(Typeface.BOLD)
        /**
         * Digits are grouped in threes with a space separator, so 1250000 prints as "1 250 000".
         * Other symbols come from the default locale.
         */
        private val decimalFormat: DecimalFormat = DecimalFormat().apply {
            val dfs: DecimalFormatSymbols = DecimalFormatSymbols()
            dfs.groupingSeparator = ' '
            isGroupingUsed = true
            groupingSize = 3
            decimalFormatSymbols = dfs
        }
    }

}
