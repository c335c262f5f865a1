/*
 * Gson payload pairing a BigDecimal price, 1000000 unless given, with a required PaymentType.
 */
package cards.baranka.presentation.screens.taxi

import com.google.gson.annotations.SerializedName

import java.math.BigDecimal

data class FinishOrder (
    @SerializedName("price")
    val price: BigDecimal = BigDecimal(1000000),
    @SerializedName("paymentType")
    val paymentType: PaymentType
)
