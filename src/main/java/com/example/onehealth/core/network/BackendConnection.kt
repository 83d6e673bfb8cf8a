/*
 * Two Compose panels for sending data to the OneHealth backend. BackendConnectionScreen reports
 * whether a token is stored in the secure backend preferences. SubmitDraftPanel queues a draft
 * form through RequestQueue once the user consents. It polls that queue to mirror background sync
 * and, when a SYNCED receipt carries a server id, passes a copy of the draft with that id back
 * through onSaved.
 */
package com.example.onehealth.core.network

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.onehealth.Brand
import com.example.onehealth.blood.BloodRequestTrackingScreen
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.core.sync.QueueStatus
import com.example.onehealth.core.sync.QueuedRequest
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.profile.MembershipStore
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.SectionCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable fun BackendConnectionScreen() {
    val context = LocalContext.current
    val prefs = remember { SecureBackendPreferences.get(context) }
    // The address starts from ServerConfig.url and survives configuration changes because it uses
    // rememberSaveable.
    var address by rememberSaveable { mutableStateOf(ServerConfig.url(context)) }
    var code by rememberSaveable { mutableStateOf("") }
    // Read once from the stored token; plain remember with no keys means a token written elsewhere
    // is not picked up while this screen stays composed.
    var connected by remember { mutableStateOf(!prefs.getString("token", "").isNullOrBlank()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    SectionCard("Backend connection", "OneHealth Cloud Server") {
        UiText("OneHealth Test Server is configured automatically.")
        UiText(if (connected) "Device connected" else "Create an account or sign in from Profile. No pairing code is required.", color = if (connected) Brand.Teal else Brand.Muted)
        UiText("USB pairing is only a developer fallback.", color = Brand.Muted)
    }
    // The server is configured automatically, so the manual pairing card below is never shown.
    return
    SectionCard("Backend connection") {
        UiText("For PC testing, connect by USB and run Connect-Phone.ps1 on the PC.")
        AppTextField(address, { address = it }, Modifier.fillMaxWidth(), enabled = !busy && !connected, label = { UiText("Backend server address") }, singleLine = true)
        if (!connected) AppTextField(code, { code = it.uppercase().take(20) }, Modifier.fillMaxWidth(), enabled = !busy, label = { UiText("Device pairing code") }, singleLine = true)
        UiText(if (connected) "Device connected" else "Not connected", color = if (connected) Brand.Teal else Brand.Orange)
        Button(onClick = { busy = true; message = ""; scope.launch { runCatching { connectDevice(prefs, context, address, code) }.onSuccess { connected = true }.onFailure { message = it.userText() }; busy = false } }, enabled = !connected && !busy && code.isNotBlank()) { UiText(if (busy) "Connecting..." else "Connect device") }
        if (connected) OutlinedButton(onClick = { prefs.edit().clear().commit(); connected = false; message = "Connection removed from this phone. The administrator can revoke the device on the website." }) { UiText("Disconnect device") }
        if (message.isNotBlank()) UiText(message)
    }
}

@Composable fun SubmitDraftPanel(draft: JSONObject, onConnection: () -> Unit, onSaved: (JSONObject) -> Unit) {
    val context = LocalContext.current; val prefs = remember { MembershipStore.backend(context) }; val queue = remember { RequestQueue(context) }; val scope = rememberCoroutineScope()
    // Consent and message are keyed by the draft's clientId, so opening a different draft resets
    // them; consent also survives rotation.
    val id = draft.optString("clientId"); var busy by remember { mutableStateOf(false) }; var consent by rememberSaveable(id) { mutableStateOf(false) }; var message by remember(id) { mutableStateOf("") }
    var observed by remember(id) { mutableStateOf<QueuedRequest?>(null) }
    // Only patient requests, or donor sign-ups that carry a name, get this panel; anything else
    // returns before the polling effect starts.
    if (!draft.has("patient") && !(draft.optString("kind") == "Become a donor" && draft.has("name"))) return
    // Poll the queue so the shown status follows background sync.
    LaunchedEffect(id) {
        // The loop ends only when the effect is cancelled, either by leaving composition or by a
        // new id, which interrupts the delay.
        while (true) {
            observed = queue.get(id)
            delay(1500L)
        }
    }
    // A receipt exists only for SYNCED rows, and its stored text is parsed as JSON.
    val receipt = observed?.takeIf { it.status == "SYNCED" }?.let { JSONObject(it.receipt) }
    // The server id comes from the receipt, falling back to a serverId already saved on the draft.
    // For example, a draft saved with serverId "R1" and no queue row still counts as submitted.
    val submittedId = receipt?.optString("id").orEmpty().ifBlank { draft.optString("serverId") }; val submitted = submittedId.isNotBlank()
    LaunchedEffect(submittedId) {
        // The comparison stops onSaved from repeating once the saved draft already carries this
        // id; the effect reruns only when submittedId changes.
        if (submitted && draft.optString("serverId") != submittedId) {
            try {
                // The toString round trip builds a separate copy, so the caller's draft is not
                // mutated. An org.json put with a null value removes that key instead of storing
                // null.
                onSaved(
                    JSONObject(draft.toString())
                        .put("serverId", submittedId)
                        .put("serverStatus", receipt?.optString("status"))
                        .put("serverUrl", observed?.serverUrl),
                )
            } catch (e: Exception) {
                // If saving fails, the draft keeps no serverId, so the next change of submittedId
                // runs this step again.
                message = "Server received the form but local receipt could not be saved. Retry to recover the receipt."
            }
        }
    }
    // Tracking is shown only for patient requests; donor sign-ups just show the server reference
    // below.
    if (submitted && draft.has("patient")) {
        SectionCard("Request Submission Success") { }
        BloodRequestTrackingScreen(submittedId)
    }
    SectionCard("Send to OneHealth", "Share with your connected administrator") {
        // Without a queue row, the label falls back to SYNCED when a saved id exists and to DRAFT
        // otherwise.
        UiText(QueueStatus.label(observed?.status ?: if (submitted) "SYNCED" else "DRAFT"))
        if (submitted) Detail("Server reference", submittedId) else {
            UiText("Your form will be sent to the configured OneHealth server. This does not confirm a blood match or donor eligibility.")
            // Consent is asked for only before anything is queued, or while the row is still
            // DRAFT.
            if (observed == null || observed?.status == "DRAFT") Row(verticalAlignment = Alignment.Top) { Checkbox(consent, { consent = it }); UiText("I have permission to share these details with the OneHealth administrator.", Modifier.weight(1f)) }
            UiText("Not received by the server yet. For urgent help, call a verified emergency number.")
        }
        if (prefs.getString("token", "").isNullOrBlank()) TextButton(onClick = onConnection) { UiText("Open connection settings") }
        // A new or DRAFT row with consent is enqueued by customForm, and any other row goes to
        // retry. A null result is reported as an error. For example, a failed row without consent
        // still enables the button, labelled Retry.
        if (!submitted) Button(onClick = { scope.launch { busy = true; message = ""; runCatching { val existing = queue.get(id); val pending = existing == null || existing.status == "DRAFT"; val row = if (pending && consent) queue.customForm(id, draft) else queue.retry(id); row ?: error("This form was already submitted or needs attention.") }.onFailure { message = it.userText() }; busy = false } }, enabled = !busy && observed?.status != "SYNCING" && (consent || (observed != null && observed?.status != "DRAFT"))) { UiText(if (busy) "Syncing" else if (observed != null && observed?.status != "DRAFT") "Retry" else "Submit to administrator") }
        // Any error saved on the queued row is shown under the button.
        observed?.error?.takeIf { it.isNotBlank() }?.let { UiText(it) }
        if (message.isNotBlank()) UiText(message)
    }
}
