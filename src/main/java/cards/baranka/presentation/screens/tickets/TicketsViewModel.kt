/*
 * Fetches the client's tickets and pretext from TicketsRepo when the view model is created and on
 * each refresh, keeping them in ClientTicketsViewState. The request runs on the IO dispatcher. On
 * success both fields become Resource.Success; on failure the error goes to handleError on the
 * main dispatcher before tickets becomes Empty and pretext an Error.
 */
package cards.baranka.presentation.screens.tickets

import cards.baranka.data.repo.TicketsRepo
import cards.baranka.framework.Resource
import cards.baranka.framework.arch.BaseViewModel
import cards.baranka.framework.arch.handleError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TicketsViewModel(
    val mainRepo: TicketsRepo

) : BaseViewModel<ClientTicketsViewState>(ClientTicketsViewState()) {


    init {
        // Called from init, so the first fetch starts as soon as the view model exists.
        refresh()
    }

    fun refresh() {
        scope.launch {
            withContext(Dispatchers.IO) {
                mainRepo.getClientTickets()
                    .onSuccess { result ->
                        updateState {
                            // Success can wrap null when the response or one of its fields is
                            // absent.
                            state.copy(
                                tickets = Resource.Success(result.response?.items),
                                pretext = Resource.Success(result.response?.pretext),
                            )
                        }
                    }
                    .onFailure {
                        // Errors are reported and shown on the main thread
                        withContext(Dispatchers.Main) {
                            handleError(it)
                            updateState {
                                state.copy(
                                    tickets = Resource.Empty,
                                    pretext = Resource.Error(""),
                                )
                            }
                        }
                    }
            }
        }
    }

}
