/*
 * Fetches the client's tickets from the remote service and retries the blocking request when it
 * fails. TicketsRepo pairs the JumpTaxiService, which builds the call, with the RetrofitRunner,
 * whose executeForResponse receives a block that must produce the raw response. Inside that block
 * a single call object is created and run again through clones, with a doubling pause between
 * tries. Any error that defaultShouldRetry rejects is rethrown at once out of the block to the
 * runner.
 */
package cards.baranka.data.repo

import cards.baranka.data.dataModels.ClientTicketsRest
import cards.baranka.data.server.JumpTaxiService
import cards.baranka.data.server.RetrofitRunner
import cards.baranka.framework.extensions.defaultShouldRetry
import kotlinx.coroutines.delay

/**
 * Holds no mutable state of its own, and both collaborators are injected. Each getClientTickets
 * call builds a fresh call and a fresh delay counter, so repeated calls on one instance do not
 * affect each other.
 */
class TicketsRepo(
    private val restApi: JumpTaxiService,
    private val retrofitRunner: RetrofitRunner
) {
    val resp: String = "{\"result\":true,\"error\":\"\",\"response\":{\"pretext\":\"Не получили платеж? Обратитесь в ваш таксопарк для получения подробностей <a href='https://portal.example'>www.portal.example</a>\",\"items\":[{\"id\":\"373060\",\"date\":\"2019-02-07 15:52:30\",\"amount\":200,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"372259\",\"date\":\"2019-02-07 14:18:00\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"370942\",\"date\":\"2019-02-07 11:43:53\",\"amount\":200,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"350968\",\"date\":\"2019-02-05 15:16:31\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"350863\",\"date\":\"2019-02-05 14:59:21\",\"amount\":500,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"346981\",\"date\":\"2019-02-05 09:19:31\",\"amount\":10,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"323677\",\"date\":\"2019-02-02 17:16:16\",\"amount\":200,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"315070\",\"date\":\"2019-02-01 13:55:59\",\"amount\":200,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"315064\",\"date\":\"2019-02-01 13:54:15\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"312916\",\"date\":\"2019-02-01 10:16:12\",\"amount\":12,\"aggregator\":\"Яндекс Такси\",\"state\":\"Оплачено\",\"stateColor\":\"#32CD32\"},{\"id\":\"307018\",\"date\":\"2019-01-31 18:11:42\",\"amount\":123,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"302545\",\"date\":\"2019-01-31 08:40:50\",\"amount\":200,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"302530\",\"date\":\"2019-01-31 08:40:08\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"299206\",\"date\":\"2019-01-30 22:23:48\",\"amount\":2233,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"297949\",\"date\":\"2019-01-30 19:24:00\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"297946\",\"date\":\"2019-01-30 19:23:47\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"297628\",\"date\":\"2019-01-30 18:32:02\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"297625\",\"date\":\"2019-01-30 18:31:57\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"297598\",\"date\":\"2019-01-30 18:29:46\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"297589\",\"date\":\"2019-01-30 18:29:27\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"297307\",\"date\":\"2019-01-30 17:52:52\",\"amount\":320,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"293569\",\"date\":\"2019-01-30 10:31:14\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"287305\",\"date\":\"2019-01-29 19:19:15\",\"amount\":500,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"243609\",\"date\":\"2019-01-24 16:00:50\",\"amount\":500,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"243600\",\"date\":\"2019-01-24 15:59:11\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"243442\",\"date\":\"2019-01-24 15:31:43\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"243370\",\"date\":\"2019-01-24 15:20:36\",\"amount\":200,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"243304\",\"date\":\"2019-01-24 15:11:32\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"236185\",\"date\":\"2019-01-23 19:32:33\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"235021\",\"date\":\"2019-01-23 17:04:11\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"230404\",\"date\":\"2019-01-23 07:29:01\",\"amount\":200,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"230284\",\"date\":\"2019-01-23 06:49:02\",\"amount\":200,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"230191\",\"date\":\"2019-01-23 06:05:50\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"230188\",\"date\":\"2019-01-23 06:04:45\",\"amount\":200,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"226525\",\"date\":\"2019-01-22 20:28:49\",\"amount\":13,\"aggregator\":\"Яндекс Такси\",\"state\":\"Оплачено\",\"stateColor\":\"#32CD32\"},{\"id\":\"226507\",\"date\":\"2019-01-22 20:27:03\",\"amount\":14,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"211323\",\"date\":\"2019-01-21 09:10:47\",\"amount\":200,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"210681\",\"date\":\"2019-01-21 07:17:44\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"188118\",\"date\":\"2019-01-17 18:50:45\",\"amount\":15,\"aggregator\":\"РБТакси\",\"state\":\"Оплачено\",\"stateColor\":\"#32CD32\"},{\"id\":\"188112\",\"date\":\"2019-01-17 18:50:37\",\"amount\":14,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"188088\",\"date\":\"2019-01-17 18:46:29\",\"amount\":13,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"187998\",\"date\":\"2019-01-17 18:38:42\",\"amount\":10,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"187968\",\"date\":\"2019-01-17 18:34:45\",\"amount\":11,\"aggregator\":\"Яндекс Такси\",\"state\":\"Оплачено\",\"stateColor\":\"#32CD32\"},{\"id\":\"187920\",\"date\":\"2019-01-17 18:23:05\",\"amount\":12,\"aggregator\":\"РБТакси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"187899\",\"date\":\"2019-01-17 18:21:11\",\"amount\":10,\"aggregator\":\"Яндекс Такси\",\"state\":\"Проблемы с оплатой\",\"stateColor\":\"#DC143C\"},{\"id\":\"180460\",\"date\":\"2019-01-16 19:21:30\",\"amount\":200,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"180306\",\"date\":\"2019-01-16 18:55:19\",\"amount\":500,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"180211\",\"date\":\"2019-01-16 18:30:22\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"180208\",\"date\":\"2019-01-16 18:30:08\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"},{\"id\":\"180103\",\"date\":\"2019-01-16 17:57:52\",\"amount\":300,\"aggregator\":\"Яндекс Такси\",\"state\":\"Ожидает выплаты\",\"stateColor\":\"#1E90FF\"}]}}"

    /**
     * Suspends instead of blocking between tries because the pause uses the coroutine delay.
     * Turning the returned response, or an exception that escapes the block, into the Result is
     * left to executeForResponse.
     */
    suspend fun getClientTickets(): Result<ClientTicketsRest> {
        return retrofitRunner.executeForResponse {
            // The call is built once, outside the loop, so every retry reuses the same request
            // definition instead of asking the service for a new one.
            val call = restApi.getClientTickets()
            // With times = 3, the range 0 until times - 1 yields only attempts 0 and 1, so the
            // request executes at most twice.
            val times = 3
            // Milliseconds to wait after a failed attempt. It starts at 100 and doubles after each
            // wait, which gives pauses of 100 and then 200 ms; the last doubled value, 400, is
            // never used.
            var currentDelay = 100L
            // Retries the request with an exponentially growing delay
            for (attempt in 0 until times - 1) {
                try {
                    // A Retrofit call may be executed only once, and isExecuted stays true even
                    // after an execution that threw. From the second attempt on, a clone carrying
                    // the same request is run, because running the original again would throw.
                    val request = if (call.isExecuted) call.clone() else call
                    // Retrofit's execute returns a Response for any HTTP status. Only thrown
                    // exceptions, such as network I/O failures, reach the catch and trigger a
                    // retry; an error status goes back to the runner just like a success.
                    return@executeForResponse request.execute()
                } catch (e: Exception) {
                    // Attempt only takes the values 0 and 1, so the comparison with times - 1,
                    // which is 2, never holds. Whether to rethrow therefore depends on
                    // defaultShouldRetry alone, and a rejected exception ends the method without
                    // any pause.
                    if (attempt == times - 1 || !defaultShouldRetry(e)) {
                        throw e
                    }
                    // Coroutine delay suspends without holding the thread and is cancellable, so
                    // cancelling the caller during the pause stops any further tries.
                    delay(currentDelay)
                    // The doubling happens after the pause, so the first failure waits 100 ms and
                    // the second waits 200 ms before the loop ends.
                    currentDelay *= 2
                }
            }
            // Reached only after both attempts threw retryable exceptions. This exception then
            // takes the place of the last network error, which is not attached to it as a cause.
            throw IllegalStateException("Unknown exception from executeWithRetry")
        }
    }

}
