/*
 * Immutable tickets screen state: ticket items and caption HTML, both starting as Resource.Loading
 * until loaded.
 */
package cards.baranka.presentation.screens.tickets

import cards.baranka.data.dataModels.ClientTicketsRest
import cards.baranka.framework.Resource

data class ClientTicketsViewState(
    val tickets: Resource<List<ClientTicketsRest.Response.Item>> = Resource.Loading,
    val pretext: Resource<String> = Resource.Loading
)
