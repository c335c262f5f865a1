/*
 * Turns a suspend Retrofit call into a Result: a 2xx response gives its body via bodyOrThrow, and
 * any other code gives the exception from toException.
 */
package cards.baranka.data.server

import cards.baranka.framework.extensions.bodyOrThrow
import cards.baranka.framework.extensions.toException
import retrofit2.Response

class RetrofitRunner {

    suspend fun <T> executeForResponse(request: suspend () -> Response<T>): Result<T> {
        return try {
            val response = request()
            if (response.isSuccessful) {
                Result.success(response.bodyOrThrow())
            } else {
                Result.failure(response.toException())
            }
        } catch (e: Exception) {
            // Anything thrown by the request or by bodyOrThrow becomes a failure here.
            Result.failure(e)
        }
    }
}
