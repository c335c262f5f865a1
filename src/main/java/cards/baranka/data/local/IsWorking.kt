/*
 * Driver work states, each pairing a display string resource with the numeric state id the API
 * uses.
 */
package cards.baranka.data.local

import cards.baranka.R

enum class IsWorking(val stringId: Int, val apiStateId: Int) {
    ONLINE(R.string.is_working_online, 1),
    OFFLINE(R.string.is_working_offline, 3),
    ACTIVE_ORDER(R.string.is_working_active_order, 4),
    ;

    companion object {
        /**
         * Reverse lookup from API id to state, so 4 gives ACTIVE_ORDER.
         */
        val map: Map<Int, IsWorking> = values().map { it.apiStateId to it }.toMap()

        /**
         * Only ONLINE or OFFLINE can come from this.
         */
        fun of(flag: Boolean) = when (flag) {
            true -> ONLINE
            false -> OFFLINE
        }
    }
}
