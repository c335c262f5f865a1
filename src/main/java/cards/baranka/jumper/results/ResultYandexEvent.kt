package cards.baranka.jumper.results

/**
 * A Yandex status switch that failed. shouldWaitOn is the switch's direction, handed back to
 * JumperPresenter.onOnlyYandexToggleChain when the driver retries.
 */
class ResultYandexEvent(val shouldWaitOn: Boolean?)
