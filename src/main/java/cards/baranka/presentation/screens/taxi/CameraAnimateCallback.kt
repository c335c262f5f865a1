/*
 * Runs the given lambda when a camera animation finishes, and does nothing if it is cancelled.
 */
package cards.baranka.presentation.screens.taxi

import com.google.android.gms.maps.GoogleMap

class CameraAnimateCallback(private val onFinished: () -> Unit) : GoogleMap.CancelableCallback {

    override fun onFinish() = onFinished()

    override fun onCancel() { }
}
