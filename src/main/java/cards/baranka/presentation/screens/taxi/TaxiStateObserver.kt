/*
 * Applies each TaxiViewState to the screen: working status, order updates and finished orders.
 * Each result hides the loading indicator when handled, and successful results update the screen's
 * fields.
 */
package cards.baranka.presentation.screens.taxi

import cards.baranka.framework.onEmpty
import cards.baranka.framework.onError
import cards.baranka.framework.onSuccess

internal class TaxiStateObserver(
    private val screen: TaxiScreen
) : (TaxiViewState) -> Unit {

    override fun invoke(state: TaxiViewState) {
        state.isWorking
            .onSuccess {
                screen.isWorking = it
                screen.hideLoading()
            }
            .onError { screen.hideLoading() }
            .onEmpty { screen.hideLoading() }

        // No onEmpty handler is attached here, so an empty order update leaves the loader
        // unchanged.
        state.updateOrderState
            .onSuccess {
                screen.currentOrder = it
                screen.hideLoading()
            }
            .onError {
                screen.handleErrorUpdate()
                screen.hideLoading()
            }

        // The finished order is shown with the still-held currentOrder before it is cleared, so
        // this order matters; !! throws if no order is held.
        state.finishedOrder
            .onSuccess {
                screen.finishOrderScreen.setOrder(screen.currentOrder!!, it)
                screen.currentOrder = null
                screen.hideLoading()
            }
            .onError {
                screen.handleErrorUpdate()
                screen.hideLoading()
            }
    }
}
