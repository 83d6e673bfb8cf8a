/*
 * Checks the typed coordinates and address, saves them on the device, hands them to onSaved, then
 * tries to upload them. busy stays true for the whole run and is cleared in finally. message ends
 * as the check's error, the on-device note, or the offline note if only the upload fails.
 */
package com.example.onehealth.facilities

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.CareLocation
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SavedLocation
import java.util.concurrent.CancellationException
import kotlin.math.absoluteValue

internal suspend fun saveSharedLocation(
    context: Context,
    saved: SavedLocation?,
    onSaved: (CareLocation) -> Unit,
    repository: ServiceRepository,
    busy: MutableState<Boolean>,
    lat: MutableState<String>,
    lng: MutableState<String>,
    address: MutableState<String>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        val safeLat =
            lat.value.toDoubleOrNull()
        val safeLng =
            lng.value.toDoubleOrNull()
        // Latitude must lie in -90..90 and longitude in -180..180, with a non-blank address. For
        // example, a latitude of "91" fails here, and require's message is shown through the outer
        // catch.
        require(
            safeLat != null &&
                safeLng != null &&
                safeLat.absoluteValue <= Double.MAX_VALUE &&
                safeLng.absoluteValue <= Double.MAX_VALUE &&
                safeLat in -90.0..90.0 &&
                safeLng in -180.0..180.0 &&
                address.value.isNotBlank()
        ) {
            "Enter valid coordinates and an address."
        }
        // Township and city come from saved when present; a missing or blank saved city is
        // replaced by the typed address.
        LocationRepository(
            context
        ).save(
            SavedLocation(
                latitude = safeLat,
                longitude = safeLng,
                township = saved?.township.orEmpty(),
                city = saved?.city.orEmpty()
                    .ifBlank {
                        address.value
                    },
                address =
                    address.value
            )
        )
        onSaved(
            CareLocation(
                safeLat,
                safeLng,
                address.value
            )
        )
        message.value = "Saved on this device"
        // The location stays saved locally even when the upload fails.
        try {
            repository.saveLocation(
                safeLat,
                safeLng,
                address.value
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            message.value = "Offline / Waiting for connection"
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation is not shown as a message; finally still clears busy.
        throw cancelled
    } catch (error: Exception) {
        message.value = error.message.orEmpty()
    } finally {
        busy.value = false
    }
}
