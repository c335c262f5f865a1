/*
 * Gson-mapped order record whose upper-case JSON keys map to readable property names; every
 * property has a default, so Kotlin also generates a no-argument constructor for it.
 */
package cards.baranka.presentation.screens.taxi

import cards.baranka.data.local.OrderState

import com.google.gson.annotations.SerializedName

import java.math.BigDecimal
import java.util.Date

data class Order (
    @SerializedName("ID")
    val id: Long = 0,
    @SerializedName("FROM")
    val fromAddress: OrderAddress = OrderAddress(),
    @SerializedName("TO")
    val toAddress: OrderAddress = OrderAddress(),
    @SerializedName("FIX_PRICE")
    val price: BigDecimal = BigDecimal.ZERO,
    @SerializedName("CLIENT_PHONE")
    val clientNumber: String = "",
    @SerializedName("TIMESTAMP")
    val appearedAt: Date = Date(),
    @SerializedName("ORDER_PRICE_TYPE")
    val priceType: PriceType = PriceType.fix,
    @SerializedName("STATE")
    var state: OrderState = OrderState.NONE
)
