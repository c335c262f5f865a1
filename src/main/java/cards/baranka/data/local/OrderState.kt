/*
 * Taxi order states, each with a display string resource, an API state id and a flag for whether
 * the order counts as active.
 */
package cards.baranka.data.local

import cards.baranka.R

enum class OrderState(val stringId: Int, val apiStateId: Int, val active: Boolean){
    /**
     * A value of -1 marks a missing string resource or API id.
     */
    NONE(-1, -1, false),
    CANCEL_ACCEPT(-1,-1, false),
    TO_CLIENT(R.string.taxi_status_to_client,4, true),
    WAITING_CLIENT(R.string.taxi_status_waiting_client, 7, true),
    WITH_CLIENT(R.string.taxi_status_with_client,8, true),
    FINISHED(R.string.taxi_status_finish, 5, false),
    ACCEPT_ORDER(-1, 17, true),
    CANCELLED_BY_DRIVER(R.string.taxi_status_cancel, 18, false)
}
