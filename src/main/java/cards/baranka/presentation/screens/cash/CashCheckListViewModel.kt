/*
 * Fetches client checks and their pretext from ChecksRepo at construction and on each refresh,
 * publishing both into the view state; a failure goes to handleError and leaves checks Empty with
 * pretext in Error.
 */
package cards.baranka.presentation.screens.cash

import cards.baranka.data.repo.ChecksRepo
import cards.baranka.framework.Resource
import cards.baranka.framework.arch.BaseViewModel
import cards.baranka.framework.arch.handleError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CashCheckListViewModel(val mainRepo: ChecksRepo
) : BaseViewModel<CashCheckListViewState>(CashCheckListViewState()) {

    //region Init

    init {
        refresh()
    }

    //endregion

    fun refresh() {
        scope.launch {
            withContext(Dispatchers.IO) {
                
                mainRepo.getBClientChecks()
                    .onSuccess { clientChecks ->
                        updateState {
                            // A missing response is still wrapped as Success, carrying null items
                            // and pretext rather than an Empty state.
                            state.copy(
                                checks = Resource.Success(clientChecks.response?.items),
                                pretext = Resource.Success(clientChecks.response?.pretext)
                            )
                        }
                    }
                    .onFailure {
                        // Error handling and the failure state update switch to the main thread,
                        // while the success update above runs on the IO dispatcher.
                        withContext(Dispatchers.Main) {
                            handleError(it)

                            updateState {
                                state.copy(
                                    checks = Resource.Empty,
                                    pretext = Resource.Error("")
                                )
                            }
                        }
                    }
            }
        }
    }

}
