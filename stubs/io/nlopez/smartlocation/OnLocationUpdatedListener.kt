// Stand-in for smartlocation's OnLocationUpdatedListener (not served): receives each fix.
package io.nlopez.smartlocation

import android.location.Location

fun interface OnLocationUpdatedListener {
    fun onLocationUpdated(location: Location)
}
