/*
 * Models a card balance reply: error text, a success flag and an optional nullable balance.
 */
package cards.baranka.data.dataModels

data class CardBalanceRes(
    val error: String,
    val response: Response?,
    val result: Boolean
) {
    data class Response(
        val balance: String?
    )
}
