/*
 * Fetches the client checks from the REST service. The blocking Retrofit call runs inside the
 * runner's executeForResponse and is tried up to three times before the runner gets its outcome.
 */
package cards.baranka.data.repo

import cards.baranka.data.dataModels.ClientChecks
import cards.baranka.data.server.JumpTaxiService
import cards.baranka.data.server.RetrofitRunner
import cards.baranka.framework.extensions.defaultShouldRetry
import kotlinx.coroutines.delay

class ChecksRepo(
    private val restApi: JumpTaxiService,
    private val retrofitRunner: RetrofitRunner
) {

    suspend fun getBClientChecks(): Result<ClientChecks> = retrofitRunner.executeForResponse {
        val call = restApi.getBClientChecks()
        val times = 3
        var currentDelay = 100L
        // Retries retryable failures with a doubling delay; an already executed call is cloned
        repeat(times) { attempt ->
            try {
                // A Retrofit call can run only once, so attempts after the first clone it. return@
                // leaves the runner's block, not just repeat.
                return@executeForResponse (if (call.isExecuted) call.clone() else call).execute()
            } catch (e: Exception) {
                if (attempt == times - 1 || !defaultShouldRetry(e)) throw e
            }
            delay(currentDelay)
            currentDelay *= 2
        }
        throw IllegalStateException("Unknown exception from executeWithRetry")
    }
}
