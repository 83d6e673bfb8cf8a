/*
 * Polls the on-device RequestQueue every 1.5 seconds, keeps only the rows matching the given kind
 * and request id, and lists them inside one card with their status, a warning, a server reference
 * or the saved details. The rows and error state variables are shared by the polling loop and the
 * retry handlers, and a retry refreshes rows straight away instead of waiting for the next poll.
 */
package com.example.onehealth.requests

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.sync.QueueStatus
import com.example.onehealth.core.sync.QueuedRequest
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.SectionCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Shows the requests saved on this device under title, optionally filtered by kind and
client request id, polling the queue and letting pending or failed ones be
synced again. */
@Composable
fun RequestQueuePanel(kind: String? = null, requestId: String? = null, title: String = "Requests saved on this device") {
    val context = LocalContext.current
    // remember keeps a single queue instance across recompositions.
    val queue = remember { RequestQueue(context) }
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf<List<QueuedRequest>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    // A null argument disables that filter, so kind = null with requestId = "abc" keeps rows of
    // any kind whose client request id is "abc".
    suspend fun shownRows() = queue.rows().filter {
        (kind == null || it.kind == kind) &&
            (requestId == null || it.clientRequestId == requestId)
    }
    // Keyed on both filters, so the loop restarts with new filters and is cancelled when the panel
    // leaves composition.
    LaunchedEffect(kind, requestId) {
        while (true) {
            rows = shownRows()
            delay(1500)
        }
    }
    // Until the first poll returns, or when nothing matches, not even the card is drawn.
    if (rows.isNotEmpty()) {
        SectionCard(title) {
            rows.forEach { row ->
                UiText(row.kind)
                UiText(QueueStatus.label(row.status))
                // Every status except SYNCED and DRAFT gets the warning.
                if (row.status != "SYNCED" && row.status != "DRAFT") {
                    UiText("Not received by the server yet. For urgent help, call a verified emergency number.")
                }
                if (row.error.isNotBlank()) UiText(row.error)
                if (row.status in listOf("PENDING_SYNC", "FAILED")) {
                    TextButton(onClick = {
                        scope.launch {
                            try {
                                // The error is cleared only after a successful retry, and any
                                // exception replaces it with one fixed message.
                                queue.retry(row.clientRequestId)
                                rows = shownRows()
                                error = ""
                            }
                            catch (e: Exception) {
                                error = "Could not sync. Your request is kept on this device."
                            }
                        }
                    }) { UiText("Sync now") }
                }
                if (row.status == "SYNCED") {
                    // The receipt is parsed as JSON, and the client request id is shown when it
                    // has no "id".
                    Detail(
                        "Server reference",
                        JSONObject(row.receipt).optString("id", row.clientRequestId)
                    )
                }
                // Keyed by client request id, so the toggle state follows the request rather than
                // its position in the list.
                var showDetails by remember(row.clientRequestId) {
                    mutableStateOf(false)
                }
                TextButton(onClick = { showDetails = !showDetails }) {
                    UiText("Details")
                }
                if (showDetails) {
                    val envelope = JSONObject(row.payload)
                    // Fields may be nested under "payload" or sit directly in the envelope.
                    val payload = envelope.optJSONObject("payload") ?: envelope
                    listOf(
                        "patient",
                        "description",
                        "bloodGroup",
                        "age",
                        "phone",
                        "hospital",
                        "transferTo"
                    ).forEach { key ->
                        if (payload.has(key)) {
                            // Values entered by the user are shown as they are
                            UiText(payload.optString(key), translate = false)
                        }
                    }
                }
                HorizontalDivider()
            }
            // One error line sits below all rows, whichever row's retry failed.
            if (error.isNotBlank()) UiText(error)
        }
    }
}
