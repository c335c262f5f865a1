/*
 * Passes the balance from onSuccess to each card view whose card id equals the state's lastCardId.
 * The frozen balance goes along with it, or an empty string when it is null.
 */
package cards.baranka.presentation.screens.main

import android.util.Log

import cards.baranka.framework.onSuccess

internal class MainViewStateObserver(private val screen: MainScreen) : (MainViewState) -> Unit {
    override fun invoke(state: MainViewState) {
        Log.d("myLog", "mainViewModel.channel.observe")
        onSuccess(state.cardBalance) { newBalance ->
            screen.cardViews?.forEach {
                if (it.card.id == state.lastCardId)
                    it.card.balanceFrozen?.let { freeze ->
                        it.updateBalance(newBalance, freeze)
                    } ?: it.updateBalance(newBalance, "")
            }
        }
    }
}
