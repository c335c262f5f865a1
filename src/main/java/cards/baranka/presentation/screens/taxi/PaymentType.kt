/*
 * Payment methods, serialized by Gson under each constant's annotated string.
 */
package cards.baranka.presentation.screens.taxi

import com.google.gson.annotations.SerializedName

enum class PaymentType {
    @SerializedName("Наличные")
    CASH,
    @SerializedName("card")
    CARD
}
