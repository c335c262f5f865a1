/*
 * Models a server reply listing the client's cards; response stays null when absent. Every
 * CardInfo field is nullable, and @JvmField exposes each one to Java as a plain public field.
 * canDeposit, canWithdraw and useForDeposit are Ints, not Booleans.
 */
package cards.baranka.data.dataModels

import kotlin.jvm.JvmField

class ApiResponseClientCards : ApiResponse() {
    var response: List<CardInfo>? = null
    data class CardInfo(
            @JvmField var text: String?,
            @JvmField var conditions: String?,
            @JvmField var code: String?,
            @JvmField var id: String?,
            @JvmField var name: String?,
            @JvmField var cardNumber: String?,
            @JvmField var balance: String?,
            @JvmField var balanceFrozen: String?,
            @JvmField var updateTime: String?,
            @JvmField var colorHex: String?,
            @JvmField var logoUrl: String?,
            @JvmField var canDeposit: Int?,
            @JvmField var canWithdraw: Int?,
            @JvmField var useForDeposit: Int?
    )
}
