/*
 * Reads the current position, saves it locally as a location tagged "gps", publishes it through
 * Compose state, then sends it to the server. busy covers the whole sequence and is cleared on
 * every outcome.
 */
package com.example.onehealth.emergency

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.core.location.SharedLocationService
import com.example.onehealth.facilities.ServiceRepository

import java.util.concurrent.CancellationException

suspend fun updateCurrentLocation(
    context: Context,
    busy: MutableState<Boolean>,
    location: MutableState<SavedLocation?>,
    repo: ServiceRepository,
    message: MutableState<String>
) {
    busy.value = true
    try {
        val p = SharedLocationService.current(context)
        val saved = SavedLocation(p.lat, p.lng, p.township, p.city, p.address, "gps")
        LocationRepository(context).save(saved)
        location.value = saved
        // A failed server sync does not undo the locally saved location
        runCatching { repo.saveLocation(p.lat, p.lng, p.address) }
        message.value = "Current location updated."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure shows its message, or an empty string if it has none.
        message.value = e.message ?: ""
    } finally { busy.value = false }
}
