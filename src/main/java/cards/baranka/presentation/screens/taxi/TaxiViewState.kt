/*
 * Immutable taxi screen state: working status, order update result and finished order, each
 * starting as Resource.Empty.
 */
package cards.baranka.presentation.screens.taxi

import cards.baranka.data.local.IsWorking
import cards.baranka.framework.Resource

data class TaxiViewState(val isWorking: Resource<IsWorking> = Resource.Empty,
                         val updateOrderState: Resource<Order> = Resource.Empty, val finishedOrder: Resource<FinishOrder> = Resource.Empty)
