/*
 * On success, stores the first park's customerId in UserInfo. A null or empty list, a failure or
 * an error leaves it unchanged.
 */
package cards.baranka.presentation.screens.main

import cards.baranka.data.callbacks.ICallbackParks
import cards.baranka.data.dataModels.ClientPark
import cards.baranka.data.local.UserInfo

class ClientParksCallback : ICallbackParks {
    override fun Success(parks: List<ClientPark>?) {
        if (parks?.isNotEmpty() == true) {
            UserInfo.customerId = parks[0].customerId
        }
    }

    override fun fail(error: String) {
    }

    override fun error(t: Throwable) {
    }
}
