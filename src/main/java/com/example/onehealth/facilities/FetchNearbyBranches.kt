/*
 * Loads verified transportation branches near the saved pickup location into Compose state. It
 * stores the raw items array as a JSON string and reports empty results or errors through message
 * while busy is held.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.CareLocation
import java.util.concurrent.CancellationException
import org.json.JSONArray

internal suspend fun fetchNearbyBranches(
    repository: ServiceRepository,
    busy: MutableState<Boolean>,
    position: MutableState<CareLocation?>,
    branches: MutableState<String>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        // A missing location becomes an exception, so the shared catch below turns it into the
        // message text.
        val location = position.value ?: throw IllegalStateException(
            "Save your pickup location first."
        )
        val result = repository.nearby(
            "Transportation",
            location.lat,
            location.lng
        )
        branches.value = result.getJSONArray("items").toString()
        if (JSONArray(branches.value).length() == 0) {
            message.value = "No available verified branch covers this location."
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = error.message.orEmpty()
    } finally {
        busy.value = false
    }
}
