/*
 * Response model whose nullable payload carries an optional id and url.
 */
package cards.baranka.data.dataModels

class ApiResponseGetClientCheck : ApiResponse() {

    var response: ClientCheck? = null

    data class ClientCheck(
        var id: String?,
        var url: String?
    )

}
