/*
 * Models the reply for a created client check: id, creation date, url.
 */
package cards.baranka.data.dataModels

class ApiResponseCreateClientCheck : ApiResponse() {
    var response: ClientCheck? = null

    data class ClientCheck(var id: String?, var creationDate: String?, var url: String?)
}
