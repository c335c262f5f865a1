/*
 * Reports the driver's working state and a client order's state to the REST service, passing each
 * state's apiStateId. Both methods go through retryExecute, which runs the built Call inside the
 * runner's executeForResponse, retries retryable failures with growing waits and rethrows the
 * rest.
 */
package cards.baranka.data.repo

import cards.baranka.data.dataModels.ApiResponse
import cards.baranka.data.dataModels.ApiResponse2
import cards.baranka.data.local.IsWorking
import cards.baranka.data.local.OrderState
import cards.baranka.data.server.JumpTaxiService
import cards.baranka.data.server.RetrofitRunner
import cards.baranka.framework.extensions.defaultShouldRetry
import kotlinx.coroutines.delay
import retrofit2.Call

class TaxiRepo(
    private val restApi: JumpTaxiService,
    private val retrofitRunner: RetrofitRunner,
) {
    suspend fun setIsWorking(isWorking: IsWorking): Result<ApiResponse> =
        retryExecute { it.updateDriverState(isWorking.apiStateId) }

    suspend fun updateOrder(orderId: Long, state: OrderState): Result<ApiResponse2> =
        retryExecute { it.updateClientOrderState(orderId, state.apiStateId) }

    private suspend fun <R : Any> retryExecute(action: (JumpTaxiService) -> Call<R>): Result<R> {
        return retrofitRunner.executeForResponse {
            val call = action(restApi)
            val times = 3
            var currentDelay = 100L
            // Retries retryable failures with a doubling delay; an already executed call is cloned
            repeat(times) { attempt ->
                try {
                    return@executeForResponse (if (call.isExecuted) call.clone() else call).execute()
                } catch (e: Exception) {
                    // Rethrows when defaultShouldRetry rejects the exception or on the last
                    // attempt (attempt 2), so at most three requests are sent.
                    if (attempt == times - 1 || !defaultShouldRetry(e)) throw e
                }
                delay(currentDelay)
                currentDelay *= 2
            }
            // repeat yields Unit, so this throw lets the block end with a value; with times at 3,
            // each path returns or throws before here.
            throw IllegalStateException("Unknown exception from executeWithRetry")
        }
    }
}
