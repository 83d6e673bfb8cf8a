/*
 * Compose screens for requesting care, built from three composables that share one pattern: each
 * holds its data in MutableState objects, and it passes those objects by reference to suspend
 * helpers that update them, which triggers recomposition. SharedLocationPanel fills latitude,
 * longitude and address from the stored location, then the server, then an optional device lookup,
 * and reports a chosen location through onSaved. UserCareScreen takes that location to find
 * branches of a service and to submit a request, and it polls the user's requests.
 * BloodMatchStatusScreen loads matches once and offers manual refresh. JSON lists are kept in
 * state as strings and parsed again on each recomposition.
 */
package com.example.onehealth.facilities

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.CareLocation
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SharedLocationService
import com.example.onehealth.requests.RequestQueuePanel
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.SectionCard
import com.example.onehealth.ui.Selection
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Editable location card; onSaved can fire up to twice on entry (stored location, then server
 * location) and again through the save button's helper, which receives it.
 */
@Composable
fun SharedLocationPanel(
    saveButtonColors: ButtonColors = ButtonDefaults.buttonColors(),
    onSaved: (CareLocation) -> Unit = {},
) {
    val context = LocalContext.current
    val repository = remember { ServiceRepository(context) }
    val scope = rememberCoroutineScope()
    // The stored location is read once per composition, so its values only seed the fields and are
    // handed to saveSharedLocation as they were at first composition.
    val saved = remember {
        LocationRepository(context).saved()
    }
    // rememberSaveable keeps typed text across configuration changes; with no stored location or a
    // null coordinate the field starts empty, e.g. latitude 12.5 starts as "12.5".
    val latitudeState = rememberSaveable { mutableStateOf(saved?.latitude?.toString().orEmpty()) }
    val longitudeState = rememberSaveable { mutableStateOf(saved?.longitude?.toString().orEmpty()) }
    val addressState = rememberSaveable { mutableStateOf(saved?.fullAddress.orEmpty()) }
    // Busy flag and message use plain remember, so they reset to false and blank when the activity
    // is recreated.
    val locatingState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    // The delegates read and write the same state objects that the helpers receive, so a value
    // written by a helper appears in the fields.
    var latitude by latitudeState
    var longitude by longitudeState
    var address by addressState
    val locating by locatingState
    val message by messageState
    // The lookup runs if either permission is granted, so coarse location alone is enough; it is
    // refused only when both are denied.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it.values.any { granted -> granted }) {
            scope.launch { requestSharedLocation(context, locatingState, latitudeState, longitudeState, addressState, messageState) }
        } else {
            messageState.value = "Location permission denied. You can enter your coordinates."
        }
    }

    // Keyed on Unit, so this runs once each time the panel enters composition.
    LaunchedEffect(Unit) {
        // The stored location is reported only when both coordinates are non-null.
        saved?.latitude?.let { latitudeValue ->
            saved.longitude?.let { longitudeValue ->
                onSaved(CareLocation(latitudeValue, longitudeValue, saved.fullAddress))
            }
        }
        try {
            val serverLocation = repository.location()
            // Only a server object that has "lat" replaces the fields, so a server reply without
            // it leaves the stored values shown.
            if (serverLocation.has("lat")) {
                latitude = serverLocation.getDouble("lat").toString()
                longitude = serverLocation.getDouble("lng").toString()
                address = serverLocation.optString("address")
                // The callback gets the parsed doubles and address, not the text fields, which the
                // user may edit later.
                onSaved(CareLocation(serverLocation.getDouble("lat"), serverLocation.getDouble("lng"), address))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The server location is optional; the saved one stays in use.
        }
    }

    SectionCard(
        title = "Your location",
        subtitle = "Shared by nearby care services",
    ) {
        // Each input is disabled while locating, so typing cannot interleave with values written
        // by the lookup.
        AppTextField(
            value = latitude,
            onValueChange = { latitude = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !locating,
            label = ComposableSingletonsUserCareScreen.latitudeLabel,
        )
        AppTextField(
            value = longitude,
            onValueChange = { longitude = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !locating,
            label = ComposableSingletonsUserCareScreen.longitudeLabel,
        )
        AppTextField(
            value = address,
            onValueChange = { address = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !locating,
            label = ComposableSingletonsUserCareScreen.addressLabel,
        )
        // Both fine and coarse permissions are requested in one dialog; the launcher callback
        // decides what happens next.
        OutlinedButton(
            onClick = { permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
            enabled = !locating,
            content = ComposableSingletonsUserCareScreen.useCurrentLocationButtonContent,
        )
        Button(
            enabled = !locating,
            colors = saveButtonColors,
            onClick = {
                scope.launch { saveSharedLocation(context, saved, onSaved, repository, locatingState, latitudeState, longitudeState, addressState, messageState) }
            },
            content = ComposableSingletonsUserCareScreen.saveLocationButtonContent,
        )
        // A blank message hides the line, so an exception without a message shows nothing.
        if (message.isNotBlank()) UiText(message)
    }
}

/**
 * Sets busy before the lookup and clears it in finally, so the panel is re-enabled after success,
 * failure or cancellation; on failure only the message changes and the fields keep their previous
 * text.
 */
private suspend fun locate(context: Context, setBusy: (Boolean) -> Unit, setLatitude: (String) -> Unit, setLongitude: (String) -> Unit, setAddress: (String) -> Unit, setMessage: (String) -> Unit) {
    setBusy(true)
    try {
        val current = SharedLocationService.current(context)
        // All three fields are written together from one result, so coordinates and address always
        // match.
        setLatitude(current.lat.toString()); setLongitude(current.lng.toString()); setAddress(current.address)
        setMessage("Location detected. Save to use it for nearby services.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setMessage(e.message.orEmpty())
    } finally {
        setBusy(false)
    }
}

/** The GPS lookup of the location panel, on the panel's states. */
internal suspend fun locateSharedLocation(context: Context, busy: MutableState<Boolean>, lat: MutableState<String>, lng: MutableState<String>, address: MutableState<String>, message: MutableState<String>) =
    locate(context, { busy.value = it }, { lat.value = it }, { lng.value = it }, { address.value = it }, { message.value = it })

/**
 * Request form whose choices depend on initialService; the location comes only from the panel
 * callback, and requests are reloaded every 15 seconds while the screen is composed.
 */
@Composable
fun UserCareScreen(initialService: String = "Medical Aid") {
    val context = LocalContext.current
    val repository = remember { ServiceRepository(context) }
    val scope = rememberCoroutineScope()
    // "Emergency" or "Transportation" restricts the picker to that one entry; any other value
    // gives the five general services, while selectedService still starts as initialService even
    // if it is not among them.
    val services = if (initialService in listOf("Emergency", "Transportation")) listOf(initialService) else listOf("Medical Aid", "Patient Transport", "Food / Shelter", "Rescue Support", "Other Assistance")
    val selectedServiceState = rememberSaveable { mutableStateOf(initialService) }
    var selectedService by selectedServiceState
    // Location is not saveable; after recreation it is null until the panel's effect reports one
    // again.
    val locationState = remember { mutableStateOf<CareLocation?>(null) }
    var location by locationState
    val branchesJsonState = remember { mutableStateOf("[]") }
    var branchesJson by branchesJsonState
    val selectedBranchState = rememberSaveable { mutableStateOf("") }
    var selectedBranch by selectedBranchState
    val detailState = rememberSaveable { mutableStateOf("") }
    var detail by detailState
    val victimsState = rememberSaveable { mutableStateOf("1") }
    var victims by victimsState
    val goodSamaritanState = rememberSaveable { mutableStateOf(false) }
    var goodSamaritan by goodSamaritanState
    val destinationState = rememberSaveable { mutableStateOf("") }
    var destination by destinationState
    val autoAssignState = rememberSaveable { mutableStateOf(false) }
    var autoAssign by autoAssignState
    // Generated once and saved across recreation; the same state object is passed to every submit
    // call, including the retry.
    val draftRequestIdState = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    // A non-blank pending request locks all inputs except the submit button, which then reads
    // "Retry same request".
    val pendingJsonState = rememberSaveable { mutableStateOf("") }
    val pendingJson by pendingJsonState
    val requestsJsonState = remember { mutableStateOf("[]") }
    val requestsJson by requestsJsonState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val messageState = remember { mutableStateOf("") }
    var message by messageState

    suspend fun reload() = reloadRequests(repository, requestsJsonState, messageState)

    // Polling loop: a failed reload shows its message and the loop keeps going; cancellation on
    // leaving the screen ends it.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                reload()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.message.orEmpty()
            }
            delay(15_000)
        }
    }

    // A new location clears the branch list and selection, because listed branches and their
    // distances belong to the old location.
    SharedLocationPanel {
        location = it
        branchesJson = "[]"; selectedBranch = ""
    }

    SectionCard(title = if (initialService == "Medical Aid") "Charity & Rescue" else initialService, subtitle = "Choose a service and a nearby branch") {
        if (initialService == "Emergency") {
            UiText("A request is not a confirmed dispatch. Use a verified emergency number if you need immediate help.")
        }
        // Changing service also clears branches and selection, so a branch of another service
        // cannot stay selected.
        Selection("Service", selectedService, services, onSelected = {
            selectedService = it; branchesJson = "[]"; selectedBranch = ""
        }, enabled = !busy && pendingJson.isBlank())
        Button(
            enabled = !busy && pendingJson.isBlank(),
            onClick = {
                scope.launch { loadNearbyBranches(repository, busyState, locationState, selectedServiceState, branchesJsonState, messageState) }
            },
            content = ComposableSingletonsUserCareScreen.findNearbyServicesButtonContent,
        )
        // Parsed on each recomposition; each branch must have id, organization_name, name,
        // distanceKm and address, or the getters throw during composition.
        val branches = JSONArray(branchesJson)
        for (index in 0 until branches.length()) {
            val branch = branches.getJSONObject(index)
            OutlinedButton(onClick = { selectedBranch = branch.getString("id") }, enabled = !busy && pendingJson.isBlank()) {
                UiText(
                    "${if (selectedBranch == branch.getString("id")) "✓ " else ""}${branch.getString("organization_name")} · ${branch.getString("name")} · ${"%.1f km".format(Locale.US, branch.getDouble("distanceKm"))}"
                )
            }
            UiText(branch.getString("address"))
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Checkbox(
                checked = autoAssign,
                enabled = !busy && pendingJson.isBlank(),
                onCheckedChange = { autoAssign = it; selectedBranch = "" },
            )
            UiText("Choose the nearest available verified branch when syncing", modifier = Modifier.weight(1f))
        }
        // The details section also stays visible while a request is pending, so the retry button
        // remains reachable.
        if (selectedBranch.isNotBlank() || autoAssign || pendingJson.isNotBlank()) {
            AppTextField(
                value = detail,
                onValueChange = { detail = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy && pendingJson.isBlank(),
                label = ComposableSingletonsUserCareScreen.helpNeededLabel,
                maxLines = 4,
                minLines = 2,
            )
            // Extra fields depend on initialService, not on the service currently selected.
            if (initialService in listOf("Emergency", "Transportation")) {
                AppTextField(
                    victims,
                    { victims = it },
                    label = ComposableSingletonsUserCareScreen.peopleNeedingHelpLabel,
                    enabled = !busy && pendingJson.isBlank(),
                )
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(goodSamaritan, { goodSamaritan = it }, enabled = !busy && pendingJson.isBlank())
                    UiText("I am helping someone else (Good Samaritan)")
                }
                AppTextField(destination, { destination = it }, label = ComposableSingletonsUserCareScreen.transferDestinationLabel, enabled = !busy && pendingJson.isBlank())
            }
            // Unlike the other inputs, this button ignores pendingJson, so a pending request can
            // be sent again.
            Button(enabled = !busy, onClick = {
                scope.launch { submitUserCareRequest(repository, busyState, pendingJsonState, locationState, detailState, victimsState, draftRequestIdState, selectedBranchState, autoAssignState, selectedServiceState, goodSamaritanState, destinationState, messageState, requestsJsonState) }
            }) { UiText(if (pendingJson.isBlank()) "Submit request" else "Retry same request") }
        }
        if (message.isNotBlank()) UiText(message)
    }
    RequestQueuePanel()
    SectionCard(title = "My requests", subtitle = "Status updates from your chosen branch") {
        OutlinedButton(onClick = { scope.launch { refreshUserCareRequests(repository, requestsJsonState, messageState) } }, content = ComposableSingletonsUserCareScreen.refreshStatusButtonContent)
        // An empty array shows the placeholder; each item needs service, status, id and timeline.
        val items = JSONArray(requestsJson)
        if (items.length() == 0) UiText("No submitted requests.")
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            UiText("${item.getString("service")} · ${item.getString("status")}")
            UiText(item.getString("id"))
            // The certificate line appears only when the field is present and not JSON null.
            if (!item.isNull("certificate")) UiText("Service certificate: ${item.getJSONObject("certificate").getString("id")}")
            val timeline = item.getJSONArray("timeline")
            for (timelineIndex in 0 until timeline.length()) {
                val point = timeline.getJSONObject(timelineIndex)
                // created is read as epoch milliseconds and formatted in the device locale; team
                // coordinates are added only when lat is not null.
                UiText("${point.getString("status")} · ${DateFormat.getDateTimeInstance().format(Date(point.getLong("created")))}${if (point.isNull("lat")) "" else " · Team: ${point.optDouble("lat")}, ${point.optDouble("lng")}"}")
            }
        }
    }
}

/**
 * Blood-match list loaded once on entry, with no polling; only the refresh button reloads it.
 */
@Composable
fun BloodMatchStatusScreen() {
    val context = LocalContext.current
    val repository = remember { ServiceRepository(context) }
    val scope = rememberCoroutineScope()
    val matchesState = remember { mutableStateOf("[]") }
    val matches by matchesState
    val messageState = remember { mutableStateOf("") }
    var message by messageState

    // This initial load passes no message state, so its failure is shown by the catch below.
    suspend fun reload() = reloadBloodMatches(repository, matchesState)

    LaunchedEffect(Unit) {
        try {
            reload()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message = e.message.orEmpty()
        }
    }
    SectionCard(title = "Blood donation progress", subtitle = "Your hospital-coordinated matches") {
        val items = JSONArray(matches)
        if (items.length() == 0) UiText("No blood matches yet.")
        for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            UiText(item.getString("status"))
            UiText(item.getString("id"))
            // The accept button shows only for Proposed matches where isDonor is 1; optInt gives 0
            // when the field is missing, which hides the button.
            if (item.getString("status") == "Proposed" && item.optInt("isDonor") == 1) {
                OutlinedButton(onClick = { scope.launch { acceptBloodMatch(repository, item, matchesState, messageState) } }, content = ComposableSingletonsUserCareScreen.acceptAsDonorButtonContent)
            }
        }
        // Manual refresh passes the message state, so reloadBloodMatchesReporting can write its
        // own status.
        OutlinedButton(onClick = { scope.launch { reloadBloodMatchesReporting(repository, matchesState, messageState) } }, content = ComposableSingletonsUserCareScreen.refreshMatchesButtonContent)
        if (message.isNotBlank()) UiText(message)
    }
}
