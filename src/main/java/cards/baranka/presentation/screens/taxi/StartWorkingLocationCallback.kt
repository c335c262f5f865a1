/*
 * Asks the view model to start working once a location result arrives, ignoring the location
 * value, even null.
 */
package cards.baranka.presentation.screens.taxi

import android.location.Location

internal class StartWorkingLocationCallback(
    private val taxiScreen: TaxiScreen
) : (Location?) -> Unit {

    override fun invoke(location: Location?) {
        taxiScreen.taxiViewModel.startWorking()
    }
}
