/*
 * Enum whose three constants serialize through Gson under names identical to their own.
 */
package cards.baranka.presentation.screens.taxi

import com.google.gson.annotations.SerializedName

enum class PriceType {
    @SerializedName("fix")
    fix,
    @SerializedName("tariff")
    tariff,
    @SerializedName("taximeter")
    taximeter
}
