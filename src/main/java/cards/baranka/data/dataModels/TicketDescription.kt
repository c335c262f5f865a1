/*
 * Models a reply with an error text, a result flag and an optional response holding one text.
 */
package cards.baranka.data.dataModels

data class TicketDescription(
    val error: String,
    val response: Response?,
    val result: Boolean
) {
    data class Response(
        val text: String
    )
}
