/*
 * Screen for booking patient or ambulance transport and following the resulting trips, switching
 * between a "request" form and a "trips" list through the saveable `tab` state. A JSON draft can
 * prefill the form, and submission goes through `FacilityChooserCard`, which gets the form as a
 * JSON object built in the same shape the draft effect reads. `refresh` loads trips into the
 * `trips` JSON text and mirrors it into `MyRequestsOfflineStore`; it reads back that copy when
 * loading fails and raises `offline`. A polling effect calls `refresh` every 15 seconds, and so do
 * the manual refresh button and the cancel dialog. Cancelling first records the operation in the
 * offline store and then tries the repository call.
 */
package com.example.onehealth.facilities

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AirportShuttle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import com.example.onehealth.core.location.CareLocation
import com.example.onehealth.requests.MyRequestsOfflineStore
import com.example.onehealth.requests.RequestQueuePanel
import com.example.onehealth.ui.LocalDarkTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A non-blank `initialRequestId` opens the trips tab and is passed to `myServiceRequests`. A
 * non-blank `initialDraft` must be JSON text; it prefills the form, after which `onConsumeDraft`
 * is called.
 */
@Composable
fun TransportationScreen(
    initialRequestId: String = "",
    initialDraft: String = "",
    onConsumeDraft: () -> Unit = {},
    onShowAllTrips: () -> Unit = {},
) {
    val context = LocalContext.current
    val repository = remember { ServiceRepository(context) }
    val requestStore = remember { MyRequestsOfflineStore(context) }
    val scope = rememberCoroutineScope()
    // `rememberSaveable` keeps the chosen tab across configuration changes; it starts on "trips"
    // only when a request id was supplied.
    var tab by rememberSaveable { mutableStateOf(if (initialRequestId.isNotBlank()) "trips" else "request") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var position by remember { mutableStateOf<CareLocation?>(null) }
    var patient by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var purpose by rememberSaveable { mutableStateOf("") }
    var priority by rememberSaveable { mutableStateOf("") }
    var pickup by rememberSaveable { mutableStateOf("") }
    var destination by rememberSaveable { mutableStateOf("") }
    var scheduledAt by rememberSaveable { mutableStateOf(0L) }
    var mobility by rememberSaveable { mutableStateOf("") }
    var transportLevel by rememberSaveable { mutableStateOf("") }
    var oxygen by rememberSaveable { mutableStateOf(false) }
    var escort by rememberSaveable { mutableStateOf(false) }
    var receivingContact by rememberSaveable { mutableStateOf("") }
    var receivingConfirmed by rememberSaveable { mutableStateOf(false) }
    var notes by rememberSaveable { mutableStateOf("") }
    // `branches` holds JSON text, starting as an empty array; `remember` state like this is
    // rebuilt from its initial value on recreation, unlike the saveable fields.
    var branches by remember { mutableStateOf("[]") }
    var branch by rememberSaveable { mutableStateOf("") }
    var nearestBranch by rememberSaveable { mutableStateOf(false) }
    var clientId by rememberSaveable { mutableStateOf("") }
    // `pending` holds the facility name reported on submission; while it is non-blank the form is
    // read-only and the province panel is hidden.
    var pending by rememberSaveable { mutableStateOf("") }
    var submitted by rememberSaveable { mutableStateOf(false) }
    // Starts true when a draft is supplied, which swaps the province picker for a single
    // pickup-address editor until the user edits the pickup.
    var draftLocationLocked by rememberSaveable { mutableStateOf(initialDraft.isNotBlank()) }
    // `trips` is JSON array text that `refresh` replaces wholesale, and `JSONArray` parses it
    // again on each recomposition of the trips tab.
    var trips by remember { mutableStateOf("[]") }
    var offline by remember { mutableStateOf(false) }
    // A non-blank `cancelId` is what shows the cancellation dialog; clearing it closes the dialog.
    var cancelId by remember { mutableStateOf("") }

    // Keyed on the draft text, so the prefill runs again only when a different draft arrives.
    LaunchedEffect(initialDraft) {
        if (initialDraft.isNotBlank()) {
            val draft = JSONObject(initialDraft)
            val transport = draft.optJSONObject("transport") ?: JSONObject()
            // `optString` yields "" for a missing key, so `ifBlank` keeps any client id already
            // held when the draft has none.
            clientId = draft.optString("clientId").ifBlank { clientId }
            patient = draft.optString("patientName")
            phone = draft.optString("contactPhone")
            destination = draft.optString("transferTo")
            pickup = transport.optString("pickupAddress")
            // `optDouble` returns NaN for a missing key, so a draft without coordinates produces a
            // location with NaN latitude and longitude.
            position = CareLocation(draft.optDouble("lat"), draft.optDouble("lng"), pickup)
            // The two-argument `optString` returns the fallback only when the key is absent, so an
            // explicit empty string in the draft stays empty.
            purpose = transport.optString("purpose", "Hospital transfer")
            priority = transport.optString("priority")
            // A missing `scheduledAt` reads as 0, the same value the form uses for "no time
            // chosen".
            scheduledAt = transport.optLong("scheduledAt")
            mobility = transport.optString("mobility", "Stretcher")
            transportLevel = transport.optString("transportLevel", "Basic life support ambulance")
            oxygen = transport.optBoolean("oxygen")
            escort = transport.optBoolean("clinicalEscort")
            receivingContact = transport.optString("receivingContact")
            receivingConfirmed = transport.optBoolean("receivingConfirmed")
            notes = draft.optString("description")
            branch = draft.optString("branch")
            nearestBranch = draft.optBoolean("autoAssignBranch")
            // The request tab is forced after applying the draft, and the caller is then told the
            // draft has been used.
            tab = "request"
            onConsumeDraft()
        }
    }

    // Loads the trips and keeps a copy on the device; falls back to that copy when the service can't be reached.
    suspend fun refresh() {
        try {
            trips = repository.myServiceRequests(initialRequestId).toString()
            requestStore.save(trips)
            offline = false
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            trips = requestStore.load()
            offline = true
        }
    }

    // Reloads the trips every 15 seconds while the screen is shown.
    LaunchedEffect(initialRequestId) {
        while (true) {
            try {
                refresh()
                message = if (offline) "Offline: showing saved trip details." else ""
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                offline = true
                message = exception.message.orEmpty()
            }
            // The delay follows each attempt, so the gap is 15 seconds after one refresh finishes,
            // not a fixed-rate schedule.
            delay(15_000)
        }
    }

    TransportCard(
        title = "Patient & ambulance transport".transportLabel(),
        icon = Icons.Outlined.AirportShuttle,
    ) {
        // Choosing "My trips" switches the tab and also notifies the caller through
        // `onShowAllTrips`.
        DeliveryTabs(
            "request", tab, { tab = it }, "My trips",
            { tab = "trips"; onShowAllTrips() },
        )
    }
    if (tab == "request") {
        // After submission the form is replaced by a confirmation card until "New request" resets
        // it.
        if (submitted) {
            TransportCard("Trip details".transportLabel()) {
                Text(
                    "Transportation request submitted to ${pending.ifBlank { branch }}",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                // The displayed number comes from whatever id `extractFacilityRequestId` takes
                // from the pending text, combined with `clientId` by `facilityRequestNumber`.
                val requestId = extractFacilityRequestId(pending)
                Text(
                    facilityRequestNumber(requestId, clientId),
                    style = MaterialTheme.typography.labelLarge.copy(
                        letterSpacing = 0.6.sp,
                        fontFeatureSettings = "tnum",
                    ),
                    color = Color(0xFF64748B),
                )
                if (notes.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "NOTES",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.8.sp,
                        color = Color(0xFF64748B),
                    )
                    Text(notes, style = MaterialTheme.typography.bodyMedium)
                }
                Button(
                    {
                        // The reset clears the submission, branch, notes and schedule but keeps
                        // patient, phone, pickup, destination and care fields for the next
                        // request. Unlocking the draft location brings the province panel back.
                        submitted = false
                        draftLocationLocked = false
                        pending = ""
                        clientId = ""
                        branch = ""
                        notes = ""
                        scheduledAt = 0L
                    },
                    Modifier.fillMaxWidth(),
                    border = BorderStroke(1.dp, Color(0xFF6F7F91)),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color(0xFF334E62)),
                    contentPadding = PaddingValues(8.dp),
                ) { Text("New request") }
            }
        } else {
            if (draftLocationLocked) {
                TransportCard("Pickup address".transportLabel()) {
                    // Editing the pickup unlocks the draft location; the chosen branch is dropped
                    // unless nearest-branch assignment is on, since a branch picked for the old
                    // address may no longer fit.
                    LocationSuggestionEditor(
                        "Pickup address", pickup,
                        { pickup = it; draftLocationLocked = false; if (!nearestBranch) branch = "" }, position, Modifier.fillMaxWidth(),
                    )
                }
            }
            // The province picker appears only before submission and when no draft location is
            // locked, so the two pickup editors are never shown together.
            if (pending.isBlank() && !draftLocationLocked) {
                val scheme = MaterialTheme.colorScheme
                // The accent depends on the app's dark-theme flag and overrides `primary` only
                // inside this nested theme, leaving the rest of the screen unchanged.
                val accent = Color(if (LocalDarkTheme.current) 0xFF8ADBCB else 0xFF145C52)
                MaterialTheme(colorScheme = scheme.copy(primary = accent)) {
                    ProvinceLocationPanel("Pickup Province *", pickup, "Pickup Area *", branch, {
                        // Blank parts are dropped before joining; for example street "12 Main St",
                        // area "" and province "Western" give "12 Main St, Western".
                        pickup = listOf(it.street, it.area, it.province).filter(String::isNotBlank).joinToString(", ")
                    }, { position = it; branches = nearestBranches(it.lat, it.lng) }, Modifier.fillMaxWidth())
                }
            }
            // Fields lock while an action runs or once a facility name has been recorded.
            val canManage = !busy && pending.isBlank()
            TransportCard("Trip details".transportLabel()) {
                OutlinedTextField(
                    patient, { patient = it }, singleLine = true, enabled = canManage,
                    label = { Text("Patient name *") }, modifier = Modifier.fillMaxWidth(),
                )
                PhoneField(phone, { phone = it }, "Contact phone *", Modifier.fillMaxWidth(), canManage)
                Dropdown("Transport purpose", listOf("Hospital transfer","Discharge transport","Specialist appointment","Diagnostic referral","Dialysis / oncology transport","Other"), purpose, { purpose = it }, Modifier.fillMaxWidth().testTag("transport-purpose"), canManage)
                PriorityDropdown(
                    label = "Priority *",
                    options = listOf("Stable", "Urgent", "Critical"),
                    selected = priority,
                    onSelected = { priority = it },
                    modifier = Modifier.fillMaxWidth().testTag("transport-priority"),
                    enabled = canManage,
                )
                // `scheduledAt` stays 0 until a date and time are picked.
                DateTimePicker(context, "Scheduled appointment date and time *", scheduledAt, canManage) { scheduledAt = it }
                LocationSuggestionEditor(
                    "Destination", destination, { destination = it },
                    modifier = Modifier.fillMaxWidth(), enabled = canManage,
                )
            }
            TransportCard("Care requirements".transportLabel()) {
                Text("Requested care support is reviewed by the selected facility.", style = MaterialTheme.typography.bodySmall, color = Color(0xFF64748B))
                OutlinedTextField(mobility, { mobility = it }, singleLine = true, enabled = canManage, label = { Text("Mobility") }, modifier = Modifier.fillMaxWidth().testTag("transport-mobility"))
                OutlinedTextField(transportLevel, { transportLevel = it }, singleLine = true, enabled = canManage, label = { Text("Transport level") }, modifier = Modifier.fillMaxWidth())
                SwitchRow("Oxygen required", oxygen, { oxygen = it }, canManage)
                SwitchRow("Patient requires escort", escort, { escort = it }, canManage)
                OutlinedTextField(receivingContact, { receivingContact = it }, singleLine = true, enabled = canManage, label = { Text("Receiving contact") }, modifier = Modifier.fillMaxWidth())
                SwitchRow("Receiving party confirmed", receivingConfirmed, { receivingConfirmed = it }, canManage)
                OutlinedTextField(notes, { notes = it }, enabled = canManage, label = { Text("Transport requirements") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                if (purpose.isNotBlank()) Text("Purpose: $purpose", Modifier.testTag("transport-service-details"), fontWeight = FontWeight.Bold)
            }
            TransportCard("Verified transport providers".transportLabel()) {
                // The first lambda reports when the chooser should treat the form as locked; the
                // second reports missing required input: blank patient, a phone that fails
                // validation, or a blank pickup.
                FacilityChooserCard(
                    scope, repository, "Transportation", branch, nearestBranch,
                    position, branches, false, { busy || pending.isNotBlank() },
                    { patient.isBlank() || phone.phoneValidationMessage() != null || pickup.isBlank() }, canManage,
                    onSelect = { name, selectedNearest -> branch = name; nearestBranch = selectedNearest },
                    details = {
                        JSONObject()
                            .put("clientId", clientId)
                            .put("patientName", patient)
                            .put("contactPhone", phone)
                            .put("transferTo", destination)
                            .put("description", notes)
                            .put("branch", branch)
                            .put("autoAssignBranch", nearestBranch)
                            .put(
                                "transport",
                                JSONObject()
                                    .put("pickupAddress", pickup)
                                    .put("purpose", purpose)
                                    .put("priority", priority)
                                    .put("scheduledAt", scheduledAt)
                                    .put("mobility", mobility)
                                    .put("transportLevel", transportLevel)
                                    .put("oxygen", oxygen)
                                    .put("clinicalEscort", escort)
                                    .put("receivingContact", receivingContact)
                                    .put("receivingConfirmed", receivingConfirmed),
                            )
                    },
                    incomingRequestTab = "Transportation",
                    onSubmitted = { name, id ->
                        pending = name
                        clientId = id
                        submitted = true
                    },
                )
            }
        }
    } else {
        TransportCard("My transport trips".transportLabel()) {
            Button(
                {
                    // Manual refresh; `busy` disables this button and the cancel controls until it
                    // finishes, and `finally` clears it even on failure.
                    scope.launch {
                        busy = true; message = ""
                        try {
                            refresh()
                            message = if (offline) "Offline: showing saved trip details." else ""
                        }
                        catch (exception: Exception) {
                            offline = true
                            message = exception.message ?: "Showing saved transport trips."
                        } finally { busy = false }
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                shape = RoundedCornerShape(18.dp),
            ) {
                if (busy) MoodCircularProgress(color = Color.White, strokeWidth = 2.dp)
                else Text("Refresh trips")
            }
        }
        // Only rows whose "service" is exactly "Transportation" or "Patient Transport" are shown;
        // other services in the shared list are skipped.
        val rows = JSONArray(trips)
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            if (row.optString("service") in listOf("Transportation", "Patient Transport")) {
                val details = row.optJSONObject("details") ?: JSONObject()
                val transport = details.optJSONObject("transport")
                val status = row.optString("status")
                val milestone = mapOf(
                    "On the Way" to "En route to pickup",
                    "Arrived at Scene" to "At pickup",
                    "Transporting" to "Patient onboard",
                    "Hospital Arrival/Handover" to "At destination",
                )[status]
                TransportCard(
                    title = status.transportStatusLabel(),
                    subtitle = row.optString("id"),
                    icon = Icons.Outlined.AirportShuttle,
                ) {
                    RequestWorkflowChips(status, "Transport")
                    Text(patientDisplayName(details.optString("patientName")), fontWeight = FontWeight.Bold)
                    // Joins whichever numbers exist; with both, the result is "Phone: A ·
                    // Emergency contact: B", and with neither it is an empty line.
                    Text(listOfNotNull(details.optString("contactPhone").takeIf { it.isNotBlank() }?.let { "Phone: $it" }, details.optString("emergencyContact").takeIf { it.isNotBlank() }?.let { "Emergency contact: $it" }).joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = Color(0xFF64748B))
                    transport?.let { trip ->
                        Text(trip.optString("purpose"), fontWeight = FontWeight.Bold)
                        // The appointment line is shown only for a positive timestamp, so 0
                        // (unscheduled) shows nothing.
                        trip.optLong("scheduledAt").takeIf { it > 0 }?.let { at ->
                            Text("Appointment: ${sriLankaDateTime(at)}", fontWeight = FontWeight.Bold)
                        }
                        // `ACTION_DIAL` opens the dialer with the number filled in; the user still
                        // places the call.
                        if (details.optString("contactPhone").isNotBlank()) Button(
                            { context.startActivity(Intent(Intent.ACTION_DIAL, "tel:${details.optString("contactPhone")}".toUri())) },
                            Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD9A531)), shape = RoundedCornerShape(18.dp)
                        ) { Text("Call patient") }
                        if (details.optString("emergencyContact").isNotBlank()) Button(
                            { context.startActivity(Intent(Intent.ACTION_DIAL, "tel:${details.optString("emergencyContact")}".toUri())) },
                            Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE76F51)), shape = RoundedCornerShape(18.dp)
                        ) { Text("Call emergency") }
                    }
                    // Cancelling needs the exact waiting status and either no schedule or one
                    // still in the future. For example, `scheduledAt` 0 qualifies, while a time
                    // one minute in the past does not, even if the status still matches.
                    val canCancel = status == "Booked - Waiting for Confirmation" && (transport?.optLong("scheduledAt") ?: 0L).let { it == 0L || it > System.currentTimeMillis() }
                    if (canCancel) {
                        // Only stores the id; the actual cancellation runs from the dialog.
                        Button({ cancelId = row.optString("id") }, Modifier.fillMaxWidth(), enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE76F51)), shape = RoundedCornerShape(18.dp)) { Text("Cancel transport") }
                        Text("You can cancel until the transport provider accepts the trip.", style = MaterialTheme.typography.bodySmall, color = Color(0xFF64748B))
                    } else if (status == "Service In Progress") {
                        Text("A transport provider has accepted this trip. Please arrange support directly if plans change.", style = MaterialTheme.typography.bodySmall, color = Color(0xFF64748B))
                    }
                    TrackServiceRequestButton(row.optString("id"))
                }
            }
        }
    }
    // The shared request queue panel is shown under both tabs.
    RequestQueuePanel(title = "Transportation")
    // Errors from refreshing or cancelling appear here on either tab.
    if (message.isNotBlank()) TransportCard("Trip details".transportLabel()) {
        Text(message, color = MaterialTheme.colorScheme.error)
    }
    // Dismissing by tapping outside is ignored while an action is running, so the dialog cannot
    // close mid-cancellation.
    if (cancelId.isNotBlank()) AlertDialog(
        { if (!busy) cancelId = "" },
        confirmButton = {
            Button(
                {
                    scope.launch {
                        busy = true
                        try {
                            // The id is copied first because `cancelId` is screen state that could
                            // change during the suspending calls below.
                            val cancelledId = cancelId
                            // The cancellation is recorded in the offline store before any network
                            // call, then the list is reloaded and the queued-state message is set.
                            requestStore.markEntityOperation("service_request", cancelledId, "cancelled")
                            refresh()
                            // The offline flag is cleared here even if the reload above fell back
                            // to the saved copy.
                            if (offline) offline = false
                            message = "Queued cancellation. It will run when your network is ready."
                            // `runCatching` swallows a failed direct call, so the queued message
                            // stays and the dialog still closes; only a success triggers another
                            // refresh.
                            runCatching { repository.serviceRequest(cancelledId) }
                                .onSuccess { refresh() }
                            // Reached only when the steps above do not throw; otherwise the dialog
                            // stays open with the error message.
                            cancelId = ""
                        } catch (exception: Exception) {
                            message = friendlyActionMessage(exception.message ?: "Could not cancel this request. Please try again.")
                        } finally {
                            busy = false
                        }
                    }
                }, enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE76F51)),
            ) {
                if (busy) {
                    MoodCircularProgress(
                        color = Color(0xFFFFFFFF),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Cancel request")
                }
            }
        },
        dismissButton = { TextButton({ cancelId = "" }, enabled = !busy) { Text("Keep ambulance") } },
        title = { Text("Cancel transportation") },
    )
}
