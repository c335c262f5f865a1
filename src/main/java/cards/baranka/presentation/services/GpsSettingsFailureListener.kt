/*
 * Logs a failed location-settings check under the same tag that ShareCurrentLocationService uses.
 */
package cards.baranka.presentation.services

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal object GpsSettingsFailureListener: OnFailureListener {

  private const val TAG = "my_location_service"

  override fun onFailure(e: Exception) {
    Log.e(TAG, "gps settings are disabled", e)
  }
}
