/*
 * Cancels the selected blood request using the version read from p, closes the confirmation dialog
 * and reloads the request list, while Compose state holders share busy, selection and message with
 * the UI.
 */
package com.example.onehealth.blood

import androidx.compose.runtime.MutableState

import com.example.onehealth.requests.MyRequestsOfflineStore

import java.util.concurrent.CancellationException

import org.json.JSONObject

suspend fun cancelRequestTracking(
    repo: BloodRepository,
    p: JSONObject,
    busy: MutableState<Boolean>,
    selected: MutableState<String>,
    confirmCancel: MutableState<Boolean>,
    requestStore: MyRequestsOfflineStore,
    language: String,
    data: MutableState<String>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        repo.cancel(selected.value, p.getInt("version"))
        confirmCancel.value = false
        loadBloodRequests(requestStore, repo, language, busy, selected, data, message)
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown so the generic handler below never turns it into an
        // error message.
        throw e
    } catch (e: Exception) {
        message.value = bloodError(e)
    } finally {
        busy.value = false
    }
}
