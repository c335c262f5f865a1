/*
 * Supplies a new OutOfBarankaScreen every time it is invoked.
 */
package cards.baranka.presentation.screens.main

import cards.baranka.presentation.screens.OutOfBarankaScreen

internal object OutOfBarankaScreenFactory : () -> OutOfBarankaScreen {
    override fun invoke() = OutOfBarankaScreen()
}
