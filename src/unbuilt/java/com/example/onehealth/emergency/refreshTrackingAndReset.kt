package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import com.example.onehealth.facilities.ServiceRepository
import com.example.onehealth.requests.MyRequestsOfflineStore
import org.json.JSONObject

private suspend fun refreshTrackingAndReset(
    busy: MutableState<Boolean>,
    requestStore: MyRequestsOfflineStore,
    repository: ServiceRepository,
    language: String,
    currentRequestId: MutableState<String?>,
    tracking: MutableState<JSONObject?>,
    message: MutableState<String>,
) {
    // Busy is set before the refresh and cleared in finally, so it resets even on failure.
    busy.value = true
    // Exceptions are not caught here; they reach the caller after busy is cleared.
    try {
        refreshTracking(
            requestStore = requestStore,
            repository = repository,
            language = language,
            currentRequestId = currentRequestId,
            tracking = tracking,
            message = message,
        )
    } finally {
        busy.value = false
    }
}
