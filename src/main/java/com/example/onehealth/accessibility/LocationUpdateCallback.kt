/*
 * Pushes each fused-location result into a Compose state holder, so composables that read it
 * recompose with the newest fix.
 */
package com.example.onehealth.accessibility

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

// Live location tracking callback
class LocationUpdateCallback(
    private val currentLocation: MutableState<Location?>
) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        // Only the most recent location of the batch is kept, and earlier ones are dropped.
        currentLocation.value = locationResult.lastLocation
    }
}
