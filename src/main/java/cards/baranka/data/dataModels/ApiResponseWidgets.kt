/*
 * Models a widgets reply on top of ApiResponse: an optional Widgets wrapper holds Widget entries,
 * each with a type string and optional text, link, driver cards or checks.
 */
package cards.baranka.data.dataModels

class ApiResponseWidgets : ApiResponse() {
    var response: Widgets? = null

    data class Widgets(
        var widgets: List<Widget>? = null
    )

    data class Widget(
        var type: String? = null,
        var content: String? = null,
        var url: String? = null,
        var internalUrl: Boolean? = null,
        var bDriverCards: List<BDriverCard>? = null,
        var bChecks: List<BCheck>? = null
    )

    /**
     * Every field is nullable but has no default, so each must be passed on construction.
     */
    data class BDriverCard(
        var id: String?,
        var name: String?,
        var cardNumber: String?,
        var balance: String?,
        var balanceFrozen: String?,
        var updateTime: String?,
        var colorHex: String?,
        var logoUrl: String?,
        var canDeposit: Int?,
        var canWithdraw: Int?,
        var useForDeposit: Int?
    )

    /**
     * Unlike the other models here, every field is non-null.
     */
    data class BCheck(
        val aggregator: String,
        val amount: Double,
        val date: String,
        val id: String,
        val state: String,
        val stateColor: String
    )
}
