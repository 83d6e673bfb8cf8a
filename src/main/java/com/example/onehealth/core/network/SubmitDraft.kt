/*
 * Sends a saved form through the request queue and shows the outcome in Compose state. It sets
 * busy and clears the message, then either retries a row whose status has left DRAFT or submits
 * the draft as a new record. The resulting row's status becomes the message. A local save failure
 * and any other error get different texts, cancellation is rethrown, and busy is cleared in every
 * case.
 */
package com.example.onehealth.core.network

import androidx.compose.runtime.MutableState
import com.example.onehealth.core.sync.LocalRequestSaveException
import com.example.onehealth.core.sync.QueueStatus
import com.example.onehealth.core.sync.QueuedRequest
import com.example.onehealth.core.sync.RequestQueue
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun submitDraft(
    queue: RequestQueue,
    id: String?,
    draft: JSONObject,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    row: MutableState<QueuedRequest?>,
    consent: MutableState<Boolean>
) {
    busy.value = true
    message.value = ""
    try {
        val current = row.value
        // A request that has already left the draft state is retried; otherwise the draft is submitted.
        row.value = if (current != null && current.status != "DRAFT") {
            // id must be non-null on both branches; a null id throws and ends in the generic sync
            // message.
            queue.retry(id!!)
            // Re-read so row shows the status after the retry.
            queue.get(id)
        } else {
            // A draft with a "patient" key goes as a requester "Blood Request"; any other goes as
            // donor interest. Consent is read at submit time.
            queue.submit(
                if (draft.has("patient")) "Blood Request" else "Donor interest",
                "/api/device/records",
                JSONObject()
                    .put("type", if (draft.has("patient")) "requester" else "donor")
                    .put("consent", consent.value)
                    .put("payload", draft),
                id!!
            )
        }
        message.value = QueueStatus.label(row.value!!.status)
    } catch (ex: CancellationException) {
        // Rethrown so cancellation reaches the coroutine instead of showing as a sync failure;
        // finally still clears busy.
        throw ex
    } catch (_: LocalRequestSaveException) {
        // Gets its own message, which asks the user to keep the form open and retry.
        message.value = "Could not save the request. Keep this form open and retry."
    } catch (_: Exception) {
        message.value = "Could not sync. Your request is kept on this device."
    } finally {
        busy.value = false
    }
}
