/*
 * Sends GPS coordinates and card balance refreshes to the REST service. Both public methods only
 * pick the endpoint and hand it to retryExecute, which builds the call once and runs it up to
 * three times inside the runner's executeForResponse.
 */
package cards.baranka.data.repo

import cards.baranka.data.dataModels.ApiResponse
import cards.baranka.data.dataModels.CardBalanceRes
import cards.baranka.data.server.JumpTaxiService
import cards.baranka.data.server.RetrofitRunner
import cards.baranka.framework.extensions.defaultShouldRetry
import kotlinx.coroutines.delay
import retrofit2.Call

class MainRepo(
    private val restApi: JumpTaxiService,
    private val retrofitRunner: RetrofitRunner
) {

    suspend fun updateLocationData(latitude: String, longitude: String): Result<ApiResponse> =
        retryExecute { it.updateGpsData(latitude, longitude) }

    suspend fun updateCardBalance(cardId: String): Result<CardBalanceRes> =
        retryExecute { it.updateCardBalance(cardId) }

    /**
     * action only builds the Call from restApi and runs once, so every retry replays that same
     * request with the same arguments.
     */
    private suspend fun <T> retryExecute(action: (JumpTaxiService) -> Call<T>): Result<T> {
        return retrofitRunner.executeForResponse {
            val call = action(restApi)
            val times = 3
            var currentDelay = 100L
            // Retries retryable failures with a doubling delay; an already executed call is cloned
            repeat(times) { attempt ->
                try {
                    return@executeForResponse (if (call.isExecuted) call.clone() else call).execute()
                } catch (e: Exception) {
                    if (attempt == times - 1 || !defaultShouldRetry(e)) throw e
                }
                // Waits 100 ms after the first failure and 200 ms after the second; a third
                // failure throws instead.
                delay(currentDelay)
                currentDelay *= 2
            }
            throw IllegalStateException("Unknown exception from executeWithRetry")
        }
    }
}
