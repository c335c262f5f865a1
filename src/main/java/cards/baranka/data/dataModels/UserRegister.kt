/*
 * Holds the registration reply that Gson parses, mapping the snake_case error_type key onto
 * errorType.
 */
package cards.baranka.data.dataModels

import com.google.gson.annotations.SerializedName

data class UserRegister(
    val error: String,
    val response: Response?,
    val result: Boolean,
    @SerializedName("error_type") val errorType: String?
) {
    data class Response(val needSmsVerification: Int?)
}
