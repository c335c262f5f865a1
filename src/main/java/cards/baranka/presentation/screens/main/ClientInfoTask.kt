/*
 * A Runnable that posts a client-info request to the main looper, so the request starts on the
 * main thread whichever thread calls run(). On success the reply replaces UserInfo.clientInfo and
 * MainScreen.refreshBalance runs, in that order. The fail and error callbacks are empty, so a
 * failed fetch brings no retry and no message.
 */
package cards.baranka.presentation.screens.main

import android.os.Handler
import android.os.Looper

import cards.baranka.data.callbacks.ICallbackClientInfo
import cards.baranka.data.dataModels.ApiResponseClientInfo
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi

/**
 * The balances screen's periodic refresh: fetches the client info again, then reloads the balances
 * on the main thread. Failures leave the stored client info as it was.
 */
class ClientInfoTask(private val screen: MainScreen) : Runnable {
    override fun run() {
        // A new Handler on the main looper each run, so the callbacks below are free to touch
        // MainScreen's views.
        Handler(Looper.getMainLooper()).post {
            TaxiApi.getClientInfo(UserInfo.phone, UserInfo.deviceId, object : ICallbackClientInfo {
                override fun Success(clientInfo: ApiResponseClientInfo.ClientInfo) {
                    UserInfo.clientInfo = clientInfo
                    screen.refreshBalance()
                }

                override fun fail(error: String) {
                }

                override fun error(t: Throwable) {
                }
            })
        }
    }
}
