/*
 * Holds the screen's checks and pretext, both Loading until the first fetch completes.
 */
package cards.baranka.presentation.screens.cash

import cards.baranka.data.dataModels.ClientChecks
import cards.baranka.framework.Resource

data class CashCheckListViewState(
    val checks: Resource<List<ClientChecks.Response.Item>> = Resource.Loading,
    val pretext: Resource<String> = Resource.Loading
)
