package cards.baranka.presentation.screens.taxi

/**
 * Start-working action of [TaxiScreen]: asks the screen to turn on GPS and
 * hands over the granted and denied handlers.
 */
internal class StartWorkingGpsRequest(
    private val screen: TaxiScreen,
) : Function0<Unit> {
    override fun invoke() {
        // Each call creates a new pair of handlers; the granted handler also receives this
        // request.
        screen.requestStartGps(
            StartWorkingGrantedHandler(screen, this),
            StartWorkingDeniedHandler(screen),
        )
    }
}
