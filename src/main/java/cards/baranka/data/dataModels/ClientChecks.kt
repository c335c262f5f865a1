/*
 * Models a checks reply: an error text, a result flag, and a response that may be null.
 */
package cards.baranka.data.dataModels

data class ClientChecks(
    val error: String,
    val response: Response?,
    val result: Boolean
) {
    data class Response(
        val items: List<Item>?,
        val pretext: String
    ) {
        /**
         * One check, with its amount as a Double and its date kept as plain text.
         */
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
