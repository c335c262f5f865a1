/*
 * Wraps a single Long id, which is zero when no value is passed.
 */
package cards.baranka.presentation.screens.taxi

data class ClientCancelOrder(
   val id : Long = 0
)
