/*
 * As a DisposableEffect result, it unregisters the location callback from the fused provider when
 * the effect is disposed.
 */
package com.example.onehealth.accessibility

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient

class LocationUpdatesDisposable(
    private val client: FusedLocationProviderClient,
    private val callback: YbsLocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        client.removeLocationUpdates(callback)
    }
}
