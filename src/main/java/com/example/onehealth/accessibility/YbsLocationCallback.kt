/*
 * Each fused-location batch overwrites the Compose state with its most recent fix, so composables
 * reading it recompose.
 */
package com.example.onehealth.accessibility

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class YbsLocationCallback(
    private val currentLocation: MutableState<Location?>
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        currentLocation.value = result.lastLocation
    }
}
