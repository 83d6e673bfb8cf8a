/*
 * Fetches emergency branches near the saved location into Compose state and turns any failure into
 * the shown message. The public wrapper catches whatever the private loader throws, including its
 * own missing-location error, and the loader holds the busy flag only around the network call.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.facilities.ServiceRepository
import org.json.JSONArray

internal suspend fun loadNearbyBranches(
    repository: ServiceRepository,
    location: MutableState<SavedLocation?>,
    busy: MutableState<Boolean>,
    branches: MutableState<JSONArray>,
    message: MutableState<String>,
) {
    runCatching {
        loadNearby(repository, location, busy, branches, message)
    }.onFailure {
        message.value = it.message.orEmpty()
    }
}

/** The emergency providers' branches near the chosen point (GET /api/care/nearby), nearest first as the server sends them. */
private suspend fun loadNearby(
    repository: ServiceRepository,
    location: MutableState<SavedLocation?>,
    busy: MutableState<Boolean>,
    branches: MutableState<JSONArray>,
    message: MutableState<String>,
) {
    // A location without coordinates counts as unset, and this throw happens before busy is set,
    // so the flag is never left on.
    val point = location.value?.takeIf { it.hasCoordinates }
        ?: throw IllegalStateException("Set the emergency location first.")
    busy.value = true
    try {
        branches.value = repository.nearby("Emergency", point.latitude!!, point.longitude!!).optJSONArray("items") ?: JSONArray()
        // An empty list shows a notice, and any other result clears an earlier message.
        message.value = if (branches.value.length() == 0) "No open verified provider was found near this location." else ""
    } finally {
        // This runs even when the request throws.
        busy.value = false
    }
}
