/*
 * Runs a four-step blood request wizard, a hospital picker and a tracking view for one sent
 * request. BloodRequestScreen keeps the whole draft as one JSON string, and every edit parses it,
 * changes one key and writes it back. Once save returns a draft with a clientId, the review hands
 * it to SubmitDraftPanel for sending. HospitalPicker loads the care directory and the member's
 * position, then lists the region's hospitals with a search filter. BloodRequestTrackingScreen
 * loads one request through reloadBloodRequests and acts on its status and offers through
 * confirmation dialogs.
 */
package com.example.onehealth.blood

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.auth.RegistrationRules
import com.example.onehealth.core.i18n.LocalInlineLanguageHeader
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.core.network.SubmitDraftPanel
import com.example.onehealth.facilities.CareDirectory
import com.example.onehealth.facilities.HospitalOption
import com.example.onehealth.requests.MyRequestsOfflineStore
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.CareButton
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.Entry
import com.example.onehealth.ui.SectionCard
import com.example.onehealth.ui.Selection
import com.example.onehealth.ui.StageIndicator
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// The request for blood that the shell's "Request blood" key opens: patient, blood details and the
// hospital from the hospital master, then the review, where the saved draft is sent and tracked.

private val requestSteps = listOf("Patient", "Blood", "Hospital", "Review")

/**
 * A new request starts as kind "Blood request" with 1 unit; save must return the stored form of
 * the draft, which then replaces it, and onDelete receives the draft's clientId.
 */
@Composable
fun BloodRequestScreen(initial: JSONObject?, onBack: () -> Unit, save: (JSONObject) -> JSONObject, onDelete: (String) -> Unit) {
    val language = LocalLanguage.current
    // The draft is held as a String, not a JSONObject, so rememberSaveable can keep it across
    // configuration changes without a custom Saver.
    val draft = rememberSaveable { mutableStateOf((initial ?: JSONObject().put("kind", "Blood request").put("units", 1)).toString()) }
    // A draft that already carries a clientId has been saved before, so it reopens straight on the
    // Review step (index 3) instead of Patient.
    val step = rememberSaveable { mutableStateOf(if (initial?.has("clientId") == true) 3 else 0) }
    // Plain remember, so the "complete the required details" warning is lost on rotation while the
    // draft and step survive.
    val attempted = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val setInline = LocalInlineLanguageHeader.current
    DisposableEffect(Unit) { LanguageHeaderDisposable(setInline) }
    // A fresh parse on each recomposition; reads go through d, while writes go through set, which
    // parses the current string again.
    val d = JSONObject(draft.value)
    // Parsing draft.value here instead of reusing d keeps earlier writes made in the same event
    // from being overwritten by a stale copy.
    fun set(name: String, value: Any) { draft.value = JSONObject(draft.value).put(name, value).toString() }
    // A failed check shows the warning and keeps the step; a passed one clears the warning and
    // advances by one, so step 2 leads into the review branch.
    fun next(ok: Boolean) { attempted.value = !ok; if (ok) step.value++ }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            UiText("Request blood", color = Brand.ink, fontSize = 20.sp)
        }
        StageIndicator(step.value, requestSteps, Brand.red)
        when (step.value) {
            0 -> SectionCard("Patient", color = Brand.red) {
                Entry("Patient name *", d.optString("patient"), { set("patient", it) })
                // Keeps digits only, up to three: typing "4a56 7" stores "456".
                Entry("Patient age", d.optString("age"), { set("age", it.filter(Char::isDigit).take(3)) }, type = KeyboardType.Number)
                Entry("Contact phone *", d.optString("phone"), { set("phone", it) }, type = KeyboardType.Phone)
                // The patient step passes only with a trimmed name of at least 2 characters and a
                // phone that RegistrationRules.validPhone accepts.
                CareButton("Next", Brand.red) { next(d.optString("patient").trim().length >= 2 && RegistrationRules.validPhone(d.optString("phone"))) }
            }
            1 -> SectionCard("Blood details", color = Brand.red) {
                Selection("Blood group *", d.optString("bloodGroup"), CareDirectory.bloodGroups, { set("bloodGroup", it) })
                Selection("Component", d.optString("component", "Whole blood"), listOf("Whole blood", "Platelets", "Plasma"), { set("component", it) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Units stay within 1..10: pressing minus at 1 keeps 1, and pressing plus at
                    // 10 keeps 10.
                    IconButton({ set("units", (d.optInt("units", 1) - 1).coerceAtLeast(1)) }, content = decreaseUnitsIcon)
                    UiText("${d.optInt("units", 1)} unit(s)", translate = false)
                    IconButton({ set("units", (d.optInt("units", 1) + 1).coerceAtMost(10)) }, content = increaseUnitsIcon)
                }
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(d.optBoolean("urgent"), { set("urgent", it) }); UiText("Urgent") }
                if (d.optBoolean("urgent")) Surface(color = Brand.red.copy(alpha = 0.06f), content = urgentRequestNote)
                TextButton({ step.value = 0 }, content = backToPatientLabel)
                CareButton("Next", Brand.red) { next(d.optString("bloodGroup").isNotBlank()) }
            }
            2 -> {
                // Choosing a different region clears hospitalCode, hospitalName and township, so a
                // hospital from the old region can't be kept; picking the same region changes
                // nothing.
                HospitalPicker(d.optString("region"), d.optString("hospitalCode"), language, { region ->
                    if (region != d.optString("region")) draft.value = JSONObject(draft.value).put("region", region).put("hospitalCode", "")
                        .put("hospitalName", "").put("township", "").toString()
                }) { option ->
                    draft.value = JSONObject(draft.value).put("hospitalCode", option.code).put("hospitalName", option.name)
                        .put("township", option.township).toString()
                }
                Entry("Notes (optional)", d.optString("notes"), { set("notes", it) }, multiline = true)
                TextButton({ step.value = 1 }, content = backToBloodDetailsLabel)
                // Only hospitalCode is required here; notes may stay empty.
                CareButton("Review request", Brand.red) { next(d.optString("hospitalCode").isNotBlank()) }
            }
            else -> {
                SectionCard("Review", color = Brand.red) {
                    Detail("Patient", d.optString("patient"))
                    Detail("Blood group", "${d.optString("bloodGroup")} · ${d.optInt("units", 1)} unit(s) · ${d.optString("component", "Whole blood")}")
                    Detail("Hospital", d.optString("hospitalName"))
                    // Before the first save there is no clientId, so the member can still go back
                    // and save; after that the review switches to the send panel below.
                    if (!d.has("clientId")) {
                        TextButton({ step.value = 2 }, content = backToHospitalLabel)
                        // The draft is stamped with the current time in milliseconds as savedAt,
                        // and whatever save returns replaces the draft.
                        CareButton("Save request", Brand.red) { draft.value = save(JSONObject(draft.value).put("savedAt", System.currentTimeMillis())).toString() }
                    } else if (d.optString("serverId").isBlank()) {
                        TextButton({ step.value = 0 }, content = editFromBeginningLabel)
                        TextButton({ confirmDelete.value = true }, content = deleteDraftButtonContent)
                    }
                }
                // Each update the panel reports is passed through save, and the saved result
                // replaces the draft shown on screen.
                if (d.has("clientId")) SubmitDraftPanel(d, onConnection = onBack) { draft.value = save(it).toString() }
            }
        }
        if (attempted.value) UiText("Please complete the required details.", color = Brand.red)
    }
    // Confirming closes the dialog first and then hands the draft's clientId to onDelete.
    if (confirmDelete.value) AlertDialog(
        onDismissRequest = { confirmDelete.value = false },
        title = deleteDraftDialogTitle,
        text = deleteDraftDialogText,
        confirmButton = { TextButton({ confirmDelete.value = false; onDelete(d.optString("clientId")) }, content = deleteDraftConfirmLabel) },
        dismissButton = { TextButton({ confirmDelete.value = false }, content = keepDraftLabel) },
    )
}

/** The hospital master of a region, nearest first from the member's position, with a search. */
@Composable
private fun HospitalPicker(region: String, selectedCode: String, language: String, onRegion: (String) -> Unit, onPick: (HospitalOption) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts with a directory built at once, so regions can show before the fuller copy from
    // loadCareDirectory replaces it in the effect below.
    val directory = remember { mutableStateOf(CareDirectory(context)) }
    val directoryMessage = remember { mutableStateOf("") }
    val directoryBusy = remember { mutableStateOf(true) }
    val locations = remember { LocationRepository(context) }
    // Without a saved location the origin has null coordinates, so hospitals are listed without
    // distances until a position is found.
    val origin = remember { mutableStateOf(locations.saved() ?: SavedLocation(null, null, "", "", "")) }
    val originBusy = remember { mutableStateOf(false) }
    val originLive = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    // The refresh goes through withLocation, and the result becomes the search field's trailing
    // action whenever the query is empty.
    val refreshOrigin = withLocation { scope.launch { refreshHospitalOriginState(locations, context, originBusy, origin, originLive) } }
    // The order matters: the directory is loaded and refreshed, busy is cleared, and only then is
    // the origin looked up, so the list can appear before a position is known.
    LaunchedEffect(Unit) {
        directory.value = loadCareDirectory(context)
        refreshDirectoryState(context, directory, directoryMessage)
        directoryBusy.value = false
        refreshHospitalOriginState(locations, context, originBusy, origin, originLive)
    }
    // The options are recomputed on every recomposition from the region, language and current
    // origin coordinates, so a new position changes the distances at once.
    val options = directory.value.hospitalOptions(region, language, origin.value.latitude, origin.value.longitude)
    // Takes the code of the first option with a known distance, so it depends on the order
    // hospitalOptions returns; it is blank when no distances are known.
    val nearest = options.firstOrNull { it.distanceKm != null }?.code.orEmpty()
    SectionCard("Hospital", color = Brand.red) {
        Selection("State / Region *", region, directory.value.regions, onRegion)
        if (directoryBusy.value) hospitalMasterLoadingRow()
        // The chosen hospital is looked up in the current region's options, so after a region
        // change clears the code nothing is shown as picked.
        val picked = options.firstOrNull { it.code == selectedCode }
        if (picked != null) HospitalPickerItem(picked, nearest, true)
        // The button stays disabled until a region is chosen; it opens and closes the list.
        OutlinedButton({ open.value = !open.value }, enabled = region.isNotBlank()) { UiText(if (picked == null) "Choose hospital" else "Change hospital") }
        if (open.value) {
            AppTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), placeholder = hospitalSearchPlaceholder, leadingIcon = hospitalSearchLeadingIcon,
                trailingIcon = { if (query.value.isNotEmpty()) IconButton({ query.value = "" }, content = clearSearchIcon) else IconButton(refreshOrigin, content = refreshLocationIcon) },
                singleLine = true)
            // Case-insensitive substring match on the trimmed query; an empty query matches every
            // option, because every string contains "".
            val shown = options.filter { it.searchText.contains(query.value.trim(), ignoreCase = true) }
            // A picked code is resolved against the full options, not the filtered list, before it
            // goes to onPick.
            val rows = HospitalOptionItem(shown, selectedCode, { code -> options.firstOrNull { it.code == code }?.let(onPick) }, open, nearest)
            LazyColumn(Modifier.fillMaxWidth().height(360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by hospital code, or by name when the code is blank, so the list
                // keeps item identity while the filter changes.
                items(shown.size, ItemKeyAt({ it.code.ifBlank { it.name } }, shown), ItemContentTypeAt(NullContentType, shown)) { with(rows) { Item(it) } }
                if (shown.isEmpty()) item(content = noMatchingHospitalsItem)
            }
        }
        // A manual reload of the hospital master shows the loading row while it runs; its status
        // text, if any, appears below.
        TextButton({ scope.launch { directoryBusy.value = true; refreshDirectoryState(context, directory, directoryMessage); directoryBusy.value = false } }, content = refreshHospitalMasterLabel)
        if (directoryMessage.value.isNotBlank()) UiText(directoryMessage.value)
    }
}

/** A submitted blood request: its status and donor offers, with the requester's cancel and confirmation. */
@Composable
fun BloodRequestTrackingScreen(requestId: String) {
    val context = LocalContext.current
    val repo = remember { BloodRepository(context) }
    val store = remember { MyRequestsOfflineStore(context) }
    val scope = rememberCoroutineScope()
    val language = LocalLanguage.current
    val busy = remember { mutableStateOf(false) }
    // Keyed on requestId, so opening a different request resets the selection to it.
    val selected = remember(requestId) { mutableStateOf(requestId) }
    val data = remember { mutableStateOf("{}") }
    val message = remember { mutableStateOf("") }
    val confirmCancel = remember { mutableStateOf(false) }
    val pendingOffer = remember { mutableStateOf<JSONObject?>(null) }
    // Reloads whenever requestId changes; until then data is "{}", so every field reads blank.
    LaunchedEffect(requestId) { reloadBloodRequests(store, repo, language, busy, selected, data, message) }
    val p = JSONObject(data.value)
    SectionCard("Blood request tracking", requestId, color = Brand.red) {
        Detail("Status", p.optString("status"))
        Detail("Blood group", "${p.optString("bloodGroup")} · ${p.optInt("units")} unit(s)")
        Detail("Hospital", p.optString("hospitalName"))
        val offers = p.optJSONArray("offers") ?: JSONArray()
        for (i in 0 until offers.length()) {
            val offer = offers.getJSONObject(i)
            Detail("${offer.optString("donorName")} · ${offer.optString("role")}", offer.optString("status"))
            // Confirmation is offered only for offers whose status is exactly "Donation Reported";
            // tapping it stores the offer, which opens the dialog below.
            if (offer.optString("status") == "Donation Reported") CareButton("Confirm donation", Brand.red, enabled = !busy.value) { pendingOffer.value = offer }
        }
        // Cancelling is offered only while the request status is "Received" or "Matched".
        if (p.optString("status") in listOf("Received", "Matched")) OutlinedButton({ confirmCancel.value = true }, enabled = !busy.value) { UiText("Cancel request") }
        OutlinedButton({ scope.launch { reloadBloodRequests(store, repo, language, busy, selected, data, message) } }, enabled = !busy.value) { UiText("Refresh") }
        if (message.value.isNotBlank()) UiText(message.value)
    }
    if (confirmCancel.value) AlertDialog(
        onDismissRequest = { confirmCancel.value = false },
        title = { UiText("Cancel this blood request?") },
        confirmButton = { TextButton({ scope.launch { cancelRequestTracking(repo, p, busy, selected, confirmCancel, store, language, data, message) } }, enabled = !busy.value) { UiText("Yes, cancel") } },
        dismissButton = { TextButton({ confirmCancel.value = false }) { UiText("Keep request") } },
    )
    // The dialog stays open while an offer is pending; "Not yet" or dismissing clears it without
    // calling the server.
    pendingOffer.value?.let { offer ->
        AlertDialog(
            onDismissRequest = { pendingOffer.value = null },
            title = { UiText("Confirm the donor's donation?") },
            confirmButton = { TextButton({ scope.launch { completeBloodDonation(repo, offer, busy, selected, pendingOffer, store, language, data, message) } }) { UiText("Confirm") } },
            dismissButton = { TextButton({ pendingOffer.value = null }) { UiText("Not yet") } },
        )
    }
}
