/*
 * Auto-registration reply; autoRegResult stays raw Gson JSON, so its shape is not fixed here.
 */
package cards.baranka.data.dataModels

import com.google.gson.JsonElement

class ApiResponseRegistrationGetAutoReg : ApiResponse() {

    var response: Response? = null

    data class Response(
        val autoReg: String,
        val autoRegResult: JsonElement?,
        val comment: String
    )

}
