/*
 * Response model for referral info: text, conditions and a code, each nullable.
 */
package cards.baranka.data.dataModels

class ApiResponseReferralInfo : ApiResponse() {

    var response: ReferralInfo? = null

    data class ReferralInfo(
        var text: String?,
        var conditions: String?,
        var code: String?
    )

}
