/*
 * Payload is a nullable list of named periods with start and end.
 */
package cards.baranka.data.dataModels

class ApiResponseReferralPeriods : ApiResponse() {

    var response: List<Period>? = null

    data class Period(
        var name: String?,
        var start: String?,
        var end: String?
    )

}
