package cards.baranka.presentation.screens.taxi

/**
 * Start-working action of [TaxiScreen]: asks the screen to turn on GPS and
 * hands over the granted and denied handlers.
 */
internal class StartWorkingGpsRequest(
    private val screen: TaxiScreen,
) : Function0<Unit> {
    override fun invoke() {
        // Each call creates a new pair of handlers: a location starts working, a refusal shows
        // the GPS error.
        screen.requestStartGps(
            StartWorkingLocationCallback(screen),
            StartWorkingGpsError(screen),
        )
    }
}
