/*
 * Drives the driver's online/offline switch and order status changes through TaxiRepo, publishing
 * each outcome as a new TaxiViewState. Every update replaces the whole state, filling one of its
 * three Resource slots (work status, current order, finished-order result) and setting the other
 * two to Empty, so the screen sees only the latest event. Work-status changes also write the
 * shared UserInfo.isWorking flag to match what the screen shows.
 */
package cards.baranka.presentation.screens.taxi

import android.util.Log

import cards.baranka.data.local.IsWorking
import cards.baranka.data.local.OrderState
import cards.baranka.data.local.UserInfo
import cards.baranka.data.repo.TaxiRepo
import cards.baranka.framework.Resource
import cards.baranka.framework.orElse
import cards.baranka.framework.arch.BaseViewModel
import cards.baranka.framework.arch.handleError

import com.google.gson.Gson

import io.nlopez.smartlocation.SmartLocation

class TaxiViewModel(
    val taxiRepo: TaxiRepo,
    val location: SmartLocation
) : BaseViewModel<TaxiViewState>(TaxiViewState()) {

    fun startWorking() {
        // Skips the request only when the state already holds ONLINE; any other value, including
        // null from orElse, lets it go through.
        if (state.isWorking.orElse(null) == IsWorking.ONLINE) {
            Log.d("myLog", "TaxiViewModel  state.isWorking == IsWorking.ONLINE ")
            return
        }

        onIo {
            taxiRepo.setIsWorking(IsWorking.ONLINE)
                .onSuccess {
                    Log.d("myLog", "TaxiViewModel  startWorking UserInfo.isWorking = IsWorking.ONLINE ")
                    UserInfo.isWorking = IsWorking.ONLINE
                    updateState { TaxiViewState(Resource.Success(IsWorking.ONLINE), Resource.Empty, Resource.Empty) }
                }
                .onFailure {
                    // On failure the flag and the screen fall back to OFFLINE, the opposite of
                    // stopWorking's failure path.
                    UserInfo.isWorking = IsWorking.OFFLINE
                    handleError(it)
                    updateState { TaxiViewState(Resource.Success(IsWorking.OFFLINE), Resource.Empty, Resource.Empty) }
                }
        }
    }

    fun stopWorking() {
        // Same guard as startWorking, for OFFLINE.
        if (state.isWorking.orElse(null) == IsWorking.OFFLINE) {
            return
        }
        onIo {
            taxiRepo.setIsWorking(IsWorking.OFFLINE)
                .onSuccess {
                    UserInfo.isWorking = IsWorking.OFFLINE
                    updateState { TaxiViewState(Resource.Success(IsWorking.OFFLINE), Resource.Empty, Resource.Empty) }
                }
                .onFailure {
                    // The server still holds the driver online, and so do the flag and the screen.
                    UserInfo.isWorking = IsWorking.ONLINE
                    handleError(it)
                    updateState { TaxiViewState(Resource.Success(IsWorking.ONLINE), Resource.Empty, Resource.Empty) }
                }
        }
    }

    fun updateOrder(order: Order, orderState: OrderState) {
        onIo {
            taxiRepo.updateOrder(order.id, orderState)
                .onSuccess {
                    updateState {
                        // The order shown is the caller's object copied with the requested state;
                        // the server's reply is not read here.
                        TaxiViewState(Resource.Empty, Resource.Success(order.copy(state = orderState)), Resource.Empty)
                    }
                }
                .onFailure {
                    handleError(it)
                    updateState { TaxiViewState(Resource.Empty, Resource.Error(it), Resource.Empty) }
                }
        }
    }

    /**
     * Unlike updateOrder, the outcome lands in the third slot and the order slot is emptied.
     */
    fun finishOrder(order: Order) {
        onIo {
            taxiRepo.updateOrder(order.id, OrderState.FINISHED)
                .onSuccess {
                    try {
                        val gson = Gson()
                        // The reply is turned back into a string and parsed as FinishOrder; a
                        // parse failure is caught and shown like a failed request.
                        val finishOrder = gson.fromJson(it.response.toString(), FinishOrder::class.java)
                        updateState { TaxiViewState(Resource.Empty, Resource.Empty, Resource.Success(finishOrder)) }
                    } catch (e: Throwable) {
                        handleError(e)
                        updateState { TaxiViewState(Resource.Empty, Resource.Empty, Resource.Error(e)) }
                    }
                }
                .onFailure {
                    handleError(it)
                    updateState { TaxiViewState(Resource.Empty, Resource.Empty, Resource.Error(it)) }
                }
        }
    }
}
