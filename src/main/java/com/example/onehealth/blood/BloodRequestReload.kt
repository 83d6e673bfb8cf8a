/*
 * Refreshes the blood request list by passing every argument unchanged to loadBloodRequests, so
 * the busy flag, request id, list text and message are updated there.
 */
package com.example.onehealth.blood

import androidx.compose.runtime.MutableState
import com.example.onehealth.requests.MyRequestsOfflineStore

internal suspend fun reloadBloodRequests(
    store: MyRequestsOfflineStore,
    repo: BloodRepository,
    language: String,
    active: MutableState<Boolean>,
    requestId: MutableState<String>,
    requests: MutableState<String>,
    message: MutableState<String>
) {
    loadBloodRequests(store, repo, language, active, requestId, requests, message)
}
