/*
 * Models a tickets reply with the same fields and nesting as ClientChecks.
 */
package cards.baranka.data.dataModels

data class ClientTicketsRest(
    val error: String,
    val response: Response?,
    val result: Boolean
) {
    /**
     * Both the response and its items list may be null, so readers must check each before use.
     */
    data class Response(
        val items: List<Item>?,
        val pretext: String
    ) {
        data class Item(
            val aggregator: String,
            val amount: Double,
            val date: String,
            val id: String,
            val state: String,
            val stateColor: String
        )
    }
}
