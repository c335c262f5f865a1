/*
 * Single-field payload carrying a Long id that defaults to 0.
 */
package cards.baranka.presentation.screens.taxi

data class RejectOrder (
    val id: Long = 0
)
