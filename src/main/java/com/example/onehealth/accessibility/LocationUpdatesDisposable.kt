/*
 * Lets a Compose DisposableEffect stop location updates when it leaves composition by
 * unregistering the callback it was given.
 */
package com.example.onehealth.accessibility

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback

class LocationUpdatesDisposable(
    private val client: FusedLocationProviderClient,
    private val callback: LocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        // This must be the same callback instance used to request updates.
        client.removeLocationUpdates(callback)
    }
}
