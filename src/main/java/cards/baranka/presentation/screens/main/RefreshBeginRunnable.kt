/*
 * Reaches the screen through handler.screen each time it runs, so it acts on whatever screen the
 * handler holds at that moment. The list scrolls back smoothly, after both reloads have been asked
 * for.
 */
package cards.baranka.presentation.screens.main

/**
 * The pull-to-refresh work of the balances screen: balances and transactions are reloaded and the
 * list scrolls back to its top.
 */
class RefreshBeginRunnable(private val handler: RefreshHandler) : Runnable {
    override fun run() {
        handler.screen.refreshBalance()
        handler.screen.refreshTransactions()
        handler.screen.scrollView.smoothScrollTo(0, 0)
    }
}
