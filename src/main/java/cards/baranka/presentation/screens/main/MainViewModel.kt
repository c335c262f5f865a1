/*
 * Takes one location fix once permission is granted and sends its coordinates to the server, and
 * loads a card's balance into the view state. Both flows launch in the view model's scope and make
 * repository calls on the IO dispatcher. Failures go to handleError on the main dispatcher.
 * Balance results are stored as Resource.Success or Resource.Error together with the card id that
 * was requested.
 */
package cards.baranka.presentation.screens.main

import android.location.Location

import cards.baranka.data.repo.MainRepo
import cards.baranka.framework.Resource
import cards.baranka.framework.arch.BaseViewModel
import cards.baranka.framework.arch.handleError

import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    val mainRepo: MainRepo,
    val location: SmartLocation
) : BaseViewModel<MainViewState>(MainViewState()) {

    fun onPermissionGranted() {
        // The fix is requested once per call, so each call to onPermissionGranted can send another
        // location.
        location.location().oneFix().start(OnLocationUpdatedListener {
            sendLocationToServer(it)
        })
    }

    private fun sendLocationToServer(location: Location) {
        scope.launch {
            withContext(Dispatchers.IO) {
                // Coordinates are sent as Double.toString text, for example 55.75 becomes "55.75".
                // Success leaves the state unchanged.
                mainRepo.updateLocationData(location.latitude.toString(), location.longitude.toString())
                    .onSuccess {

                    }.onFailure {
                        withContext(Dispatchers.Main) {
                            handleError(it)
                        }
                    }
            }
        }
    }

    fun updateCard(cardId: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                mainRepo.updateCardBalance(cardId)
                    .onSuccess {
                        // If the response or its balance is null, a successful call still ends as
                        // Resource.Error.
                        val balance = it.response?.balance
                        updateState {
                            this@MainViewModel.state.copy(
                                cardBalance = if(balance == null) {
                                    Resource.Error("")
                                } else {
                                    Resource.Success(balance)
                                },
                                lastCardId = cardId
                            )
                        }
                    }.onFailure {
                        // Errors are handled and written to state on the main dispatcher.
                        withContext(Dispatchers.Main) {
                            handleError(it)
                            updateState {
                                // lastCardId is set even on failure, so the failed card stays
                                // the last one asked for.
                                this@MainViewModel.state.copy(
                                    cardBalance = Resource.Error(""),
                                    lastCardId = cardId
                                )
                            }
                        }
                    }
            }
        }
    }
}
