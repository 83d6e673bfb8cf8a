package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.facilities.ServiceRepository
import org.json.JSONArray

private suspend fun loadNearbyBranches(
    repository: ServiceRepository,
    location: MutableState<SavedLocation?>,
    busy: MutableState<Boolean>,
    branches: MutableState<JSONArray>,
    message: MutableState<String>,
) {
    // Any failure from loadNearby becomes the shown message, or empty text when it has none.
    runCatching {
        loadNearby(repository, location, busy, branches, message)
    }.onFailure {
        message.value = it.message.orEmpty()
    }
}
