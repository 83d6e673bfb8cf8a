/*
 * Lays out My Requests from three sources: the shell's drafts JSON, the rows of the local
 * RequestQueue, and the submitted and progress lists filled by refreshSubmitted and
 * refreshProgress. The screen owns every MutableState and passes them into those refresh
 * functions, which write their results straight into them. The lists are JSON array strings read
 * back through rows. A draft and a queue row with the same client id are merged into one
 * SavedRequest. Progress loads after the submitted lists because it reads them.
 */
package com.example.onehealth.requests

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.blood.BloodRepository
import com.example.onehealth.communications.CommunicationsPanel
import com.example.onehealth.core.i18n.CompactLanguageSwitcher
import com.example.onehealth.core.i18n.LocalInlineLanguageHeader
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.core.sync.QueueStatus
import com.example.onehealth.core.sync.QueuedRequest
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.core.network.SubmitDraftPanel
import com.example.onehealth.facilities.ServiceRepository
import com.example.onehealth.facilities.acceptBloodMatch
import com.example.onehealth.notifications.PopupAlertSound
import com.example.onehealth.requests.ComposableSingletons.MyRequestsScreenKt as Labels
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.OneHealthMessageDialog
import com.example.onehealth.ui.SectionCard
import com.example.onehealth.ui.ServiceFeedbackButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared accent for this screen's buttons and status text.
 */
val RequestsTeal = Brand.teal

/**
 * My Requests: the drafts and requests saved on this phone (with sync, retry and delete), the
 * requests the services have received, their progress, messages with the teams, and feedback on
 * completed services. The drafts are the shell's (prefs `drafts`); editing one opens its form and
 * deleting one goes through the shell's deleteDraftAndReset. A transportation trip, or a saved transport draft,
 * opens in the shell's Transportation (onOpenTransportation: the trip's id or the draft's JSON).
 */
@Composable
fun MyRequestsScreen(
    draftsState: MutableState<String>,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onEditDraft: (String) -> Unit,
    onOpenTransportation: (requestId: String, draft: String) -> Unit,
    onDeleteDraft: (String) -> Unit,
) {
    val context = LocalContext.current
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    val queue = remember { RequestQueue(context) }
    val serviceRepository = remember { ServiceRepository(context) }
    val bloodRepository = remember { BloodRepository(context) }
    val requestStore = remember { MyRequestsOfflineStore(context) }
    val backend = remember { SecureBackendPreferences.get(context) }
    val signedIn = remember { AccountRepository(context).isSignedIn() }
    // Queue rows, rewritten by the polling loop below.
    val savedRows = remember { mutableStateOf(listOf<QueuedRequest>()) }
    val savedMessage = remember { mutableStateOf("") }
    // Each list below is a JSON array string; "[]" shows as empty until the first refresh writes
    // it.
    val submitted = remember { mutableStateOf("[]") }
    val emergencySubmitted = remember { mutableStateOf("[]") }
    val transportationSubmitted = remember { mutableStateOf("[]") }
    val transportationMessage = remember { mutableStateOf("") }
    val donorOffers = remember { mutableStateOf("[]") }
    val hospitalBookings = remember { mutableStateOf("[]") }
    val submittedMessage = remember { mutableStateOf("") }
    val matches = remember { mutableStateOf("[]") }
    val emergencyMatches = remember { mutableStateOf("[]") }
    val submittedBusy = remember { mutableStateOf(false) }
    val progressMessage = remember { mutableStateOf("") }
    val progressBusy = remember { mutableStateOf(false) }
    val progressError = remember { mutableStateOf("") }
    val acceptedRequestPopup = remember { mutableStateOf<JSONObject?>(null) }

    // A draft the submit panel has sent is kept in the shell's drafts list with the server's reference.
    fun saveDraft(saved: JSONObject) {
        // Copies the drafts text, replaces every entry whose clientId matches the saved draft, and
        // writes the result to the onehealth_local drafts key. With no match, the stored list is
        // rewritten unchanged.
        val drafts = JSONArray(draftsState.value)
        for (i in 0 until drafts.length()) if (drafts.optJSONObject(i)?.optString("clientId") == saved.optString("clientId")) drafts.put(i, saved)
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putString("drafts", drafts.toString()).apply()
    }

    // Binds this screen's states, so the results land directly in the Progress card.
    suspend fun reloadProgress() = refreshProgress(
        signedIn, context, language, bloodRepository, requestStore, serviceRepository, matches, emergencyMatches,
        progressMessage, submitted, emergencySubmitted, transportationSubmitted, donorOffers, hospitalBookings,
        progressBusy, acceptedRequestPopup,
    )

    fun retry(row: QueuedRequest) {
        // Runs in the composition's scope, so a retry still running is cancelled when the screen
        // leaves.
        scope.launch {
            retrySyncedRequest(
                queue, row, language, savedMessage, savedRows, signedIn, context, serviceRepository, bloodRepository,
                requestStore, submitted, emergencySubmitted, transportationSubmitted, transportationMessage, donorOffers,
                hospitalBookings, submittedMessage, matches, emergencyMatches, submittedBusy, backend, progressMessage,
                progressBusy, acceptedRequestPopup,
            )
        }
    }

    // A failed row that is one of the shell's drafts leaves the shell's drafts and form too.
    fun deleteFailed(row: QueuedRequest, shellDraft: Boolean = false) {
        scope.launch {
            // The shell draft is removed only after the queue delete succeeds. A failure leaves
            // both in place and shows a message.
            runCatching { deleteFailedRequest(queue, row, savedRows) }.onFailure { savedMessage.value = "Could not delete this request." }
                .onSuccess { if (shellDraft) onDeleteDraft(row.clientRequestId) }
        }
    }

    // The screen shows its own language switch while it is open.
    val setInline = LocalInlineLanguageHeader.current
    // Keyed on setInline, so the header is switched again if a new setter is provided. The dispose
    // result from SetInlineOnDispose runs when the screen leaves.
    DisposableEffect(setInline) {
        setInline(true)
        SetInlineOnDispose(setInline)
    }
    // The queue is polled, so the list follows the background sync and the drafts MainActivity
    // imports; a change of the drafts (one deleted or edited) rereads it at once.
    LaunchedEffect(draftsState.value) {
        // Restarts with each new drafts string, cancelling the old loop, and rereads the queue
        // every 1500 ms until the screen leaves.
        while (true) {
            refreshSaved(queue, savedRows)
            delay(1500)
        }
    }
    LaunchedEffect(Unit) {
        // Runs once per entry. refreshSubmitted must finish before reloadProgress, because
        // progress picks the open emergency requests and the accepted ones from the lists it
        // fills.
        refreshSubmitted(
            signedIn, context, language, serviceRepository, bloodRepository, requestStore, submitted, emergencySubmitted,
            transportationSubmitted, transportationMessage, donorOffers, hospitalBookings, submittedMessage, matches,
            emergencyMatches, submittedBusy, backend,
        )
        reloadProgress()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack, content = Labels.backIcon)
            UiText("My requests", Modifier.weight(1f), color = Brand.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            CompactLanguageSwitcher()
        }
        // Drafts without a clientId are left out, since they cannot be matched to a queue row or
        // edited by id.
        val drafts = rows(draftsState.value).filter { it.optString("clientId").isNotBlank() }
        val draftIds = drafts.map { it.optString("clientId") }.toSet()
        // If two rows share a client id, associateBy keeps the last one.
        val queued = savedRows.value.associateBy { it.clientRequestId }
        SectionCard("Requests saved on this device") {
            if (drafts.isEmpty() && savedRows.value.isEmpty()) UiText("Nothing is saved on this device.", color = Brand.muted)
            // A draft is shown with its queue row, once MainActivity has imported it; other rows on their own.
            drafts.forEach { draft ->
                val id = draft.optString("clientId")
                // queued[id] is null until the queue has imported this draft. Deleting a failed
                // row here also removes the shell draft.
                SavedRequest(queued[id], draft, onEditDraft, { onOpenTransportation("", it) }, onDeleteDraft, ::retry, { deleteFailed(it, true) }, { onOpen("account") }, ::saveDraft)
            }
            // Queue rows matched to a draft were shown above, so only the rest are listed, each
            // without a draft.
            savedRows.value.filter { it.clientRequestId !in draftIds }.forEach { row ->
                SavedRequest(row, null, onEditDraft, { onOpenTransportation("", it) }, onDeleteDraft, ::retry, { deleteFailed(it) }, { onOpen("account") }, ::saveDraft)
            }
            if (savedMessage.value.isNotBlank()) UiText(savedMessage.value, color = RequestsTeal)
        }
        SectionCard("Submitted requests", "Requests the OneHealth services have received") {
            if (submittedBusy.value) LinearProgressIndicator()
            SubmittedList("Blood requests", "blood", submitted.value, requestStore)
            SubmittedList("Emergency requests", "emergency", emergencySubmitted.value, requestStore)
            SubmittedList("Transportation", "transportation", transportationSubmitted.value, requestStore) { onOpenTransportation(it, "") }
            if (transportationMessage.value.isNotBlank()) UiText(transportationMessage.value, color = Brand.muted)
            SubmittedList("Hospital appointments", "appointment", hospitalBookings.value, requestStore)
            SubmittedList("Donation offers", "donor", donorOffers.value, requestStore)
            // One button opens the Blood screen, however many offers are accepted.
            rows(donorOffers.value).firstOrNull { it.optString("status") == "Accepted" }?.let {
                Button({ onOpen("Blood") }, colors = ButtonDefaults.buttonColors(containerColor = RequestsTeal), content = Labels.reviewConfirmButton)
            }
            if (submittedMessage.value.isNotBlank()) UiText(submittedMessage.value, color = Brand.muted)
        }
        SectionCard("Progress") {
            if (progressBusy.value) LinearProgressIndicator()
            val bloodMatches = rows(matches.value)
            val tracking = rows(emergencyMatches.value)
            if (bloodMatches.isEmpty() && tracking.isEmpty()) UiText("No matches or tracking updates yet.", color = Brand.muted)
            // Each match shows its status and the last 8 characters of its id, for example Pending
            // · 1a2b3c4d. Blank parts are dropped together with their separator.
            bloodMatches.forEach { match ->
                Detail("Blood match", listOf(match.optString("status"), match.optString("id").takeLast(8)).filter { it.isNotBlank() }.joinToString(" · "))
                // A match offered to this member as a donor is accepted from here.
                if (match.optInt("isDonor") == 1 && match.optString("status") !in setOf("Accepted", "Completed", "Cancelled")) {
                    // Disabled while progress reloads. acceptBloodMatch writes its results into
                    // the matches and progressError states.
                    TextButton(
                        onClick = { scope.launch { acceptBloodMatch(serviceRepository, match, matches, progressError) } },
                        enabled = !progressBusy.value,
                        content = Labels.acceptAsDonorText,
                    )
                }
            }
            tracking.forEach { request ->
                Detail("Emergency request", listOf(request.optString("status"), request.optString("assigned_team")).filter { it.isNotBlank() }.joinToString(" · "))
            }
            // progressMessage comes from the refresh and progressError from accepting a match;
            // both show when set.
            listOf(progressMessage.value, progressError.value).filter { it.isNotBlank() }.forEach { UiText(it, color = Brand.muted) }
        }
        CommunicationsPanel()
        ServiceFeedbackButton()
    }

    // Shown while refreshProgress has stored an accepted request; closing the dialog clears that
    // state.
    acceptedRequestPopup.value?.let { accepted ->
        // The siren plays while the popup shows and stops when it closes.
        DisposableEffect(accepted) { StopSoundOnDispose(runCatching { PopupAlertSound.request(context) }.getOrNull()) }
        OneHealthMessageDialog(
            onDismissRequest = { acceptedRequestPopup.value = null },
            title = { UiText("Request accepted", fontWeight = FontWeight.Bold) },
            text = { UiText(accepted.optString("service").ifBlank { accepted.optString("id") }, translate = false) },
            confirmButton = { TextButton({ acceptedRequestPopup.value = null }) { UiText("OK") } },
        )
    }
}

// One saved request: its queue row, its draft, or both (a draft the queue has imported).
@Composable
private fun SavedRequest(
    row: QueuedRequest?,
    draft: JSONObject?,
    onEditDraft: (String) -> Unit,
    onEditTransportDraft: (String) -> Unit,
    onDeleteDraft: (String) -> Unit,
    onRetry: (QueuedRequest) -> Unit,
    onDeleteFailed: (QueuedRequest) -> Unit,
    onConnection: () -> Unit,
    onSaveDraft: (JSONObject) -> Unit,
) {
    // The queue row's id wins, and a lone draft uses its clientId. When the two are merged, the
    // ids are the same.
    val id = row?.clientRequestId ?: draft?.optString("clientId").orEmpty()
    // Takes patient, then name. It is null when there is no draft or both are blank, and then the
    // kind becomes the ink heading.
    val title = listOf(draft?.optString("patient"), draft?.optString("name")).firstOrNull { !it.isNullOrBlank() }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (title != null) UiText(title, color = Brand.ink, fontWeight = FontWeight.SemiBold, translate = false)
        UiText(row?.kind ?: draft?.optString("kind").orEmpty(), color = if (title == null) Brand.ink else Brand.muted)
        // A draft not yet in the queue shows with the DRAFT status.
        UiText(QueueStatus.label(row?.status ?: "DRAFT"))
        // row is non-null inside this branch, since a null row gives a null error and
        // isNullOrBlank would be true.
        if (!row?.error.isNullOrBlank()) UiText(row!!.error, color = Brand.red)
        // A row the queue has sent carries the server's receipt.
        val receipt = row?.takeIf { it.status == "SYNCED" }?.let { runCatching { JSONObject(it.receipt) }.getOrDefault(JSONObject()) }
        // Receipt text that does not parse becomes an empty object. The reference then falls back
        // to the client id and the status shows blank.
        if (receipt != null) {
            Detail("Server reference", receipt.optString("id", id))
            Detail("Status", receipt.optString("status"))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Retry shows for every row that is neither sent nor sending, which includes DRAFT and
            // FAILED rows.
            if (row != null && row.status != "SYNCED" && row.status != "SYNCING") TextButton({ onRetry(row) }, content = Labels.retrySyncButton)
            if (row?.status == "FAILED") TextButton({ onDeleteFailed(row) }) { UiText("Delete") }
            // A transport draft is edited in the transportation form.
            if (draft == null && row?.kind == "Transportation" && row.status == "DRAFT") {
                // Reached only for a queue row with no shell draft; its payload text goes to the
                // transportation form.
                Button({ onEditTransportDraft(row.payload) }, colors = ButtonDefaults.buttonColors(containerColor = RequestsTeal), content = Labels.editButtonContent)
            }
        }
        if (draft != null) {
            // Keyed on id, so the open state does not carry over to another request composed in
            // this slot.
            var showDetails by remember(id) { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ showDetails = !showDetails }, Modifier.weight(1f), content = Labels.viewSavedDetails)
                // Only a draft that has not left the phone is edited or deleted.
                if (row == null || row.status == "DRAFT") {
                    Button({ onEditDraft(id) }, colors = ButtonDefaults.buttonColors(containerColor = RequestsTeal), content = Labels.editButtonContent)
                    TextButton({ onDeleteDraft(id) }) { UiText("Delete draft") }
                }
            }
            // A draft the queue has sent shows as submitted, with the server's reference.
            val receiptId = receipt?.optString("id").orEmpty()
            if (showDetails) {
                // The draft is copied before serverId is added, so the shell's draft object is
                // left untouched. With no receipt id, the draft is shown as is.
                DraftDetails(if (receiptId.isBlank()) draft else JSONObject(draft.toString()).put("serverId", receiptId))
                // Saved drafts go through onSaveDraft, which is saveDraft in MyRequestsScreen.
                SubmitDraftPanel(draft, onConnection, onSaveDraft)
            }
        }
        HorizontalDivider()
    }
}

// One list of requests a service has received: each with its status, and its saved details
// (MyRequestsOfflineStore) on request, or, with onOpenItem, the request opened on its own screen.
@Composable
private fun SubmittedList(title: String, kind: String, list: String, store: MyRequestsOfflineStore, onOpenItem: ((String) -> Unit)? = null) {
    val items = rows(list)
    // An empty or unparseable list shows nothing, not even its title.
    if (items.isEmpty()) return
    UiText(title, color = Brand.ink, fontWeight = FontWeight.SemiBold)
    // The id is the first non-blank of id, requestId, bookingId and clientId, so
    // {"bookingId":"B-7"} gives B-7. With none set, the id is empty.
    items.forEach { item ->
        val id = listOf("id", "requestId", "bookingId", "clientId").map(item::optString).firstOrNull { it.isNotBlank() }.orEmpty()
        // Keyed on kind and id, so each item keeps its own open flag.
        var open by remember(kind, id) { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The label falls back from service to patient to the last 8 characters of the id.
                UiText(item.optString("service").ifBlank { item.optString("patient").ifBlank { id.takeLast(8) } }, color = Brand.ink, translate = false)
                UiText(item.optString("status"), color = RequestsTeal, fontSize = 12.sp)
            }
            // With onOpenItem, the button opens the item elsewhere and never toggles the details.
            IconButton({ if (onOpenItem != null) onOpenItem(id) else open = !open }, content = if (kind == "appointment") Labels.viewAppointmentIcon else Labels.viewRequestIcon)
        }
        // The stored detail is preferred over the list item, and blank keys are skipped. Each
        // shown key becomes its label, so assigned_team shows as Assigned team.
        if (open) (store.detail(kind, id) ?: item).let { detail ->
            listOf("id", "status", "service", "hospital", "pickup", "destination", "assigned_team", "notes").forEach { key ->
                if (detail.optString(key).isNotBlank()) Detail(key.replaceFirstChar(Char::uppercase).replace('_', ' '), detail.optString(key))
            }
        }
    }
}
