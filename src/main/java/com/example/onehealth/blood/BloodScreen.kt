/*
 * Builds the blood hub as a set of tabs, each drawing its own composable with its own state loaded
 * from BloodRepository. The tab body is keyed on the donor session, so signing in or out rebuilds
 * every tab's state. DonorDashboard keeps many MutableState values and passes the same set to
 * helper functions that load, save and sync them. DonorRegistrationForm checks age, weight, phone
 * and consent on the device before handing every field to DonorRegistrationSaveAction.
 * DonorRequests builds a donor snapshot from the profile, then loads nearby requests and, for
 * registered donors only, the donor's own offers, which can be opened one at a time.
 */
package com.example.onehealth.blood

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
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
import com.example.onehealth.core.location.SharedLocationService
import com.example.onehealth.core.network.SubmitDraftPanel
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.facilities.CareDirectory
import com.example.onehealth.profile.MembershipStore
import com.example.onehealth.requests.MyRequestsOfflineStore
import com.example.onehealth.ui.CareButton
import com.example.onehealth.ui.DateSelection
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.Entry
import com.example.onehealth.ui.SectionCard
import com.example.onehealth.ui.Selection
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// The blood hub that the shell's "Blood" key opens, with the donor's pages as tabs: the entry card and
// what it opens (registration or dashboard), nearby requests and offers, walk-in donation,
// certificates and the forms sent to the account.

private val bloodTabs = listOf("Blood services", "Blood requests", "Donor dashboard", "Nearby requests", "Walk-in donation", "Certificates", "Submitted forms")

@Composable
fun BloodScreen(defaultName: String, defaultPhone: String, onBack: () -> Unit, open: (String) -> Unit, save: (JSONObject) -> JSONObject) {
    // Saved as the tab label; the default "Blood services" has no branch of its own and falls to
    // the else branch, the landing page.
    val tab = rememberSaveable { mutableStateOf(bloodTabs[0]) }
    val setInline = LocalInlineLanguageHeader.current
    DisposableEffect(Unit) { HeaderVisibilityDisposable(setInline) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = donorBackIcon)
            UiText("Blood", color = Brand.ink, fontSize = 20.sp)
        }
        DonorTabs(tab.value, bloodTabs) { tab.value = it }
        // Keyed on the session, so signing in or out reloads the page from scratch.
        val session = donorSession()
        key(session) {
            when (tab.value) {
                "Donor dashboard" -> DonorDashboard(defaultName, defaultPhone, { tab.value = "Certificates" }, { open("account") })
                "Blood requests" -> MyBloodRequests()
                "Nearby requests" -> DonorRequests()
                "Walk-in donation" -> WalkInDonationScreen { tab.value = "Donor dashboard" }
                "Certificates" -> CertificatesLevels()
                "Submitted forms" -> SubmittedBloodScreen()
                else -> {
                    // The sign-in prompt appears only without a session; the entry card, request
                    // button and interest form show either way.
                    if (session.isBlank()) DonorSignIn { open("account") }
                    DonorEntryCard(onOpen = { tab.value = "Donor dashboard" }, onSignIn = { open("account") })
                    CareButton("Request blood", Brand.red) { open("Request blood") }
                    // The interest form gets the shell's save and open callbacks, and its finish
                    // action moves to the dashboard tab.
                    DonorInterest(defaultName, defaultPhone, open, save) { tab.value = "Donor dashboard" }
                }
            }
        }
    }
}

/** The short donor-interest form; its draft goes to the shell's drafts list and is sent from here. */
@Composable
private fun DonorInterest(defaultName: String, defaultPhone: String, open: (String) -> Unit, save: (JSONObject) -> JSONObject, onDashboard: () -> Unit) {
    val setInline = LocalInlineLanguageHeader.current
    // An empty string means nothing is saved yet, so the form shows; after saving, the saved
    // draft's JSON is kept here and the send panel replaces the form.
    val draft = rememberSaveable { mutableStateOf("") }
    DisposableEffect(Unit) { DonorRegistrationCompleteScreenDisposable(setInline) }
    if (draft.value.isBlank()) {
        DonorRegistrationScreen(defaultName, defaultPhone) { draft.value = save(it).toString() }
    } else {
        UiText("Donor draft saved on this phone.")
        // Each update from the panel is saved again and replaces the held draft.
        SubmitDraftPanel(JSONObject(draft.value), onConnection = { open("account") }) { draft.value = save(it).toString() }
        Button(onDashboard, colors = ButtonDefaults.buttonColors(containerColor = Brand.red), content = goToDonorDashboardButtonContent)
    }
}

/** The member's own blood requests, each opening its tracking. */
@Composable
private fun MyBloodRequests() {
    val context = LocalContext.current
    val repo = remember { BloodRepository(context) }
    val store = remember { MyRequestsOfflineStore(context) }
    val language = LocalLanguage.current
    val busy = remember { mutableStateOf(false) }
    // This state takes the slot where the tracking screen passes its selected request; its value
    // is not read in this list.
    val none = remember { mutableStateOf("") }
    val data = remember { mutableStateOf("{}") }
    val message = remember { mutableStateOf("") }
    // Saveable, so an open tracking view survives rotation; while it is set the list returns
    // early, and its loading effect leaves composition, so it reloads when the member goes back.
    val opened = rememberSaveable { mutableStateOf("") }
    if (opened.value.isNotBlank()) {
        TextButton({ opened.value = "" }) { UiText("All blood requests") }
        BloodRequestTrackingScreen(opened.value)
        return
    }
    LaunchedEffect(Unit) { reloadBloodRequests(store, repo, language, busy, none, data, message) }
    SectionCard("My blood requests", color = Brand.red) {
        val items = JSONObject(data.value).optJSONArray("items") ?: JSONArray()
        for (i in 0 until items.length()) {
            val r = items.getJSONObject(i)
            Detail("${r.optString("patient")} · ${r.optString("bloodGroup")} · ${r.optString("hospitalName")}", r.optString("status"))
            // getString requires each item to carry an "id", the value the tracking screen loads.
            OutlinedButton({ opened.value = r.getString("id") }) { UiText("Track request") }
        }
        // The empty message waits until loading is done, so it doesn't flash before the first
        // result arrives.
        if (items.length() == 0 && !busy.value) UiText("No blood requests yet.")
        if (message.value.isNotBlank()) UiText(message.value)
    }
}

/** A picture of the donor as the dashboard and the nearby list read it. */
internal fun donorSnapshot(p: JSONObject): DonorUiSnapshot {
    // Missing objects and arrays become empty ones, so absent fields read as "", 0 or false
    // instead of throwing.
    val details = p.optJSONObject("profileDetails") ?: JSONObject()
    val certificates = p.optJSONArray("certificates") ?: JSONArray()
    val history = p.optJSONArray("history") ?: JSONArray()
    val donations = JSONArray()
    // Only history entries with status "Completed" count as donations, and entries that are not
    // objects are skipped: Completed, Cancelled, Completed gives 2.
    for (i in 0 until history.length()) history.optJSONObject(i)?.takeIf { it.optString("status") == "Completed" }?.let { donations.put(it) }
    val donorId = p.optString("donorId")
    // donorId fills two separate constructor positions; available is true only when the profile's
    // "available" is exactly 1.
    return DonorUiSnapshot(
        p.optBoolean("registered"), p.optBoolean("_queued"), details.optString("name"), donorId,
        donorId, p.optString("blood_group"), details.optLong("dob"), details.optString("township"),
        details.optString("city"), details.optString("phone"), p.optLong("registeredAt"), p.optString("eligibility"),
        p.optInt("available") == 1, details.optString("donationType"), p.optLong("next_eligible"),
        p.optInt("totalDonations"), p.optString("currentLevel"), certificates.length(), certificates, donations, history,
    )
}

@Composable
private fun DonorDashboard(defaultName: String, defaultPhone: String, onCertificates: () -> Unit, onSignIn: () -> Unit) {
    val context = LocalContext.current
    val repo = remember { BloodRepository(context) }
    val scope = rememberCoroutineScope()
    val setInline = LocalInlineLanguageHeader.current
    val busy = remember { mutableStateOf(false) }
    val data = remember { mutableStateOf("{}") }
    val loaded = remember { mutableStateOf(false) }
    val group = remember { mutableStateOf("") }
    val age = remember { mutableStateOf("") }
    val weightUnit = remember { mutableStateOf("kg") }
    val weight = remember { mutableStateOf("") }
    val available = remember { mutableStateOf(true) }
    val consent = remember { mutableStateOf(false) }
    val lastDonation = remember { mutableLongStateOf(0L) }
    val donationType = remember { mutableStateOf("Whole blood") }
    val identity = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val pending = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val confirmLeave = remember { mutableStateOf(false) }
    val confirmSignOut = remember { mutableStateOf(false) }
    // Wraps the same states the load helpers fill, so calling loader() after registration
    // refreshes the dashboard in place.
    val loader = remember { BloodDonorLoader(repo, context, busy, data, loaded, group, age, weightUnit, weight, available, consent, lastDonation, donationType, identity, message) }
    DisposableEffect(Unit) { DonorDashboardDisposable(setInline) }
    // The profile is loaded first, then the request queue is checked for a donor registration
    // still waiting to be sent.
    LaunchedEffect(Unit) {
        bloodDonorLoadOnLaunch(repo, context, busy, data, loaded, group, age, weightUnit, weight, available, consent, lastDonation, donationType, identity, message)
        pending.value = RequestQueue(context).pendingDonor() != null
    }
    val p = JSONObject(data.value)
    // Three states: not loaded yet (loading or error with retry), loaded but unregistered
    // (registration form), and registered (dashboard).
    when {
        !loaded.value -> {
            // Until the first load succeeds this line shows the loading text or, when not busy,
            // the current message.
            UiText(if (busy.value) "Loading blood services..." else message.value)
            if (!busy.value) TextButton({ scope.launch { donorDataLoad(repo, context, busy, data, loaded, group, age, weightUnit, weight, available, consent, lastDonation, donationType, identity, message) } }) { UiText("Retry") }
        }
        !p.optBoolean("registered") -> DonorRegistrationForm(repo, defaultName, defaultPhone) { saved, queued ->
            pending.value = queued
            scope.launch { loader() }
        }
        else -> {
            // A donor whose program_status is "Left" sees "Left the program" and only the rejoin
            // action, not pause or leave.
            val left = p.optString("program_status") == "Left"
            SectionCard("Donor Dashboard", identity.value) {
                Detail("Blood group", group.value)
                Detail("Eligibility", p.optString("eligibility"))
                Detail("Next Eligible Date", bloodDate(p.optLong("next_eligible")))
                Detail("Availability", if (left) "Left the program" else if (available.value) "Available to contact" else "Not currently available")
                // Shows level, completed donations and the next target, such as "· 3 / 5".
                Detail("Level", "${p.optString("currentLevel")} · ${p.optInt("totalDonations")} / ${p.optInt("nextLevelTarget")}")
                // The sync notice appears when the queue holds a donor entry or the profile itself
                // is marked "_queued".
                if (pending.value || p.optBoolean("_queued")) {
                    UiText("Saved on device / Pending Sync", color = Brand.orange)
                    CareButton("Sync now", enabled = !busy.value) {
                        scope.launch {
                            saveBloodDonor(context, repo, busy, data, loaded, group, age, weightUnit, weight, available, consent, lastDonation, donationType, identity, message)
                            // Checks the queue again after syncing, so the notice disappears only
                            // once nothing is left to send.
                            pending.value = RequestQueue(context).pendingDonor() != null
                        }
                    }
                }
            }
            if (left) CareButton("Rejoin donor program", enabled = !busy.value) { scope.launch { rejoinDonorProgram(repo, p, busy, data, available, message) } }
            else {
                CareButton(if (available.value) "Pause availability" else "Resume availability", enabled = !busy.value) {
                    // The current availability is passed in so the helper can flip it.
                    scope.launch { pauseDonorAvailability(repo, available.value, p, busy, data, available, message) }
                }
                OutlinedButton({ confirmLeave.value = true }, enabled = !busy.value) { UiText("Leave donor program") }
            }
            val shareLocation = withLocation { scope.launch { donorLocationSave(context, repo, busy, data, loaded, group, age, weightUnit, weight, available, consent, lastDonation, donationType, identity, message) } }
            OutlinedButton(shareLocation, enabled = !busy.value) { UiText("Share my location for matching") }
            OutlinedButton({ editing.value = !editing.value }, content = editProfileButtonContent)
            // The editor writes straight into the loader-filled states, so changes such as the
            // blood group above show on the dashboard before they are saved.
            if (editing.value) SectionCard("Donor profile") {
                Entry("Age *", age.value, { age.value = it.filter(Char::isDigit).take(3) }, type = KeyboardType.Number)
                Entry("Weight *", weight.value, { weight.value = it }, type = KeyboardType.Decimal)
                Selection("Weight unit", weightUnit.value, listOf("kg", "lb"), { weightUnit.value = it })
                Selection("Blood group *", group.value, CareDirectory.bloodGroups, { group.value = it })
                CheckRow("Available to contact", available)
                CheckRow("I consent to be matched with blood requests", consent)
                CareButton("Save donor profile", Brand.red, enabled = !busy.value) {
                    scope.launch { bloodDonorSave(p, repo, context, age, weight, weightUnit, group, consent, message, busy, available, lastDonation, pending, donationType, data, editing) }
                }
            }
            SectionCard("Donor benefits", content = donorBenefitsContent)
            OutlinedButton(onCertificates, content = viewCertificatesButtonContent)
            val history = p.optJSONArray("history") ?: JSONArray()
            // The history card appears only when there is at least one entry; entries that are not
            // objects are skipped.
            if (history.length() > 0) SectionCard("Donation history") {
                for (i in 0 until history.length()) history.optJSONObject(i)?.let {
                    UiText("${it.optString("hospital_name")} · ${it.optString("status")} · ${bloodDate(it.optLong("created"))}", translate = false)
                }
            }
            TextButton({ scope.launch { bloodDonorLoadOnRefresh(repo, context, busy, data, loaded, group, age, weightUnit, weight, available, consent, lastDonation, donationType, identity, message) } }) { UiText("Refresh") }
            TextButton({ confirmSignOut.value = true }) { UiText("Sign out") }
        }
    }
    if (message.value.isNotBlank() && loaded.value) UiText(message.value)
    if (confirmLeave.value) AlertDialog(
        onDismissRequest = { confirmLeave.value = false },
        title = { UiText("Leave donor program?") },
        confirmButton = { TextButton({ scope.launch { leaveDonorProgram(repo, busy, data, available, confirmLeave, message) } }) { UiText("Leave") } },
        dismissButton = { TextButton({ confirmLeave.value = false }) { UiText("Cancel") } },
    )
    if (confirmSignOut.value) AlertDialog(
        onDismissRequest = { confirmSignOut.value = false },
        title = { UiText("Sign out?") },
        confirmButton = { TextButton({ scope.launch { donorSignOut(context, onSignIn, busy, confirmSignOut) } }) { UiText("Sign out") } },
        dismissButton = { TextButton({ confirmSignOut.value = false }) { UiText("Cancel") } },
    )
}

@Composable
internal fun CheckRow(label: String, state: MutableState<Boolean>) {
    // The whole row toggles the state, and the checkbox has no handler of its own, so a tap is
    // handled once, by the row.
    Row(Modifier.toggleable(state.value) { state.value = it }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(state.value, null)
        UiText(label, Modifier.weight(1f))
    }
}

/** The full donor registration: it is kept on the phone first and queued for the server. */
@Composable
private fun DonorRegistrationForm(repo: BloodRepository, defaultName: String, defaultPhone: String, onSaved: (JSONObject, Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val setInline = LocalInlineLanguageHeader.current
    val directory = remember { CareDirectory(context) }
    // Small helper creating a text state with an optional starting value.
    fun text(value: String = "") = mutableStateOf(value)
    // All form state lives in one remembered object created once per composition; plain remember,
    // so entries are lost on rotation.
    val s = remember {
        object {
            val busy = mutableStateOf(false); val message = text(); val name = text(defaultName)
            /**
             * Date of birth is pre-filled from the member store's "dob", with 0 when none is
             * stored.
             */
            val dob = mutableLongStateOf(MembershipStore.local(context).getLong("dob", 0L)); val gender = text()
            val weight = text(); val weightUnit = text("kg"); val health = text("Good"); val medication = text()
            val eligibleSelf = mutableStateOf(true); val donationType = text("Whole blood"); val availability = text("Available to contact")
            val region = text(); val town = text(); val radius = text("10 km"); val urgent = mutableStateOf(true)
            val phone = text(defaultPhone); val alternate = text(); val notes = text(); val group = text()
            val lastDonation = mutableLongStateOf(0L); val consent = mutableStateOf(false)
            /**
             * Seven checklist states, matched by index to the seven labels listed below.
             */
            val checks = List(7) { mutableStateOf(false) }
        }
    }
    DisposableEffect(Unit) { DonorRegistrationDisposable(setInline) }
    SectionCard("Become a donor", "Please provide the required information to register as a blood donor and help save lives.", color = Brand.red) {
        Entry("Full name *", s.name.value, { s.name.value = it })
        DateSelection("Date of birth *", s.dob.longValue, false, onDateSelected = { s.dob.longValue = it })
        Selection("Gender", s.gender.value, CareDirectory.genders, { s.gender.value = it })
        Selection("Blood group *", s.group.value, CareDirectory.bloodGroups, { s.group.value = it })
        Entry("Weight *", s.weight.value, { s.weight.value = it }, type = KeyboardType.Decimal)
        Selection("Weight unit", s.weightUnit.value, listOf("kg", "lb"), { s.weightUnit.value = it })
        Entry("Mobile number *", s.phone.value, { s.phone.value = it }, type = KeyboardType.Phone)
        Entry("Alternate contact", s.alternate.value, { s.alternate.value = it })
        Selection("Health status", s.health.value, listOf("Good", "Recovering", "Chronic condition"), { s.health.value = it })
        Entry("Current medication", s.medication.value, { s.medication.value = it })
        Selection("Donation type", s.donationType.value, listOf("Whole blood", "Platelets", "Plasma"), { s.donationType.value = it })
        Selection("Availability", s.availability.value, listOf("Available to contact", "Not currently available"), { s.availability.value = it })
        // A new region clears the township, and the township list is filtered by region and
        // disabled until one is chosen.
        Selection("State / Region", s.region.value, directory.regions, { s.region.value = it; s.town.value = "" })
        Selection("Township", s.town.value, directory.towns(s.region.value), { s.town.value = it }, enabled = s.region.value.isNotBlank())
        Selection("Matching radius", s.radius.value, listOf("5 km", "10 km", "25 km", "50 km"), { s.radius.value = it })
        DateSelection("Last donation (optional)", s.lastDonation.longValue, false, onDateSelected = { s.lastDonation.longValue = it })
        Entry("Notes (optional)", s.notes.value, { s.notes.value = it })
        listOf("I am 18 or older", "I weigh at least 45 kg", "I feel well today", "No fever in the last 2 weeks",
            "No donation in the last 3 months", "No surgery or tattoo in the last 6 months", "Not pregnant or breastfeeding")
            .forEachIndexed { i, label -> CheckRow(label, s.checks[i]) }
        CheckRow("I believe I am eligible to donate", s.eligibleSelf)
        CheckRow("Notify me of urgent requests", s.urgent)
        CheckRow("I consent to share these details for blood matching", s.consent)
    }
    CareButton("Register as donor", Brand.red, enabled = !s.busy.value) {
        // donorAge returns text; anything not numeric becomes null and fails the age check.
        val age = donorAge(s.dob.longValue).toIntOrNull()
        val kg = donorWeightKg(s.weight.value, s.weightUnit.value)
        // The checks run in order, so an age of 17 shows the age message even when other fields
        // are also wrong; the checklist boxes and self-eligibility are not part of this check.
        s.message.value = when {
            age == null || age !in 18..120 -> "Donors must be 18 or older."
            // Weight after conversion to kilograms must fall within 40.0..250.0 inclusive, and
            // consent is required.
            s.name.value.trim().length < 2 || s.group.value.isBlank() || kg == null || kg !in 40.0..250.0 ||
                !RegistrationRules.validPhone(s.phone.value) || !s.consent.value -> "Check the required details, weight and consent."
            else -> {
                // The save runs in the background while the message is set to "" at once, clearing
                // any earlier error.
                scope.launch {
                    DonorRegistrationSaveAction(kg, age, context, repo, onSaved, s.busy, s.message, s.name, s.dob, s.gender, s.weightUnit,
                        s.health, s.medication, s.eligibleSelf, s.donationType, s.availability, s.region, s.town, s.radius, s.urgent,
                        s.phone, s.alternate, s.notes, s.checks[0], s.checks[1], s.checks[2], s.checks[3], s.checks[4], s.checks[5],
                        s.checks[6], s.group, s.lastDonation).save()
                }
                ""
            }
        }
    }
    // Validation errors and any message set by the save action appear here.
    if (s.message.value.isNotBlank()) UiText(s.message.value, color = Brand.red)
}

/** Nearby requests with their accept, and the donor's own offers with status, report and completion. */
@Composable
private fun DonorRequests() {
    val context = LocalContext.current
    val repo = remember { BloodRepository(context) }
    val scope = rememberCoroutineScope()
    val language = LocalLanguage.current
    val snapshot = remember { mutableStateOf<DonorUiSnapshot?>(null) }
    val nearbyBusy = remember { mutableStateOf(false) }
    val nearbyData = remember { mutableStateOf<String?>(null) }
    val nearbyMessage = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf("") }
    val offers = remember { mutableStateOf("{}") }
    val offerNearby = remember { mutableStateOf("{}") }
    val action = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    val popup = remember { mutableStateOf("") }
    // The profile becomes the snapshot first; nearby requests always load, and the donor's offers
    // load only when the snapshot says registered.
    suspend fun refresh() {
        val snap = donorSnapshot(repo.profile()).also { snapshot.value = it }
        loadNearbyDashboard(snap, repo, context, nearbyBusy, nearbyData, nearbyMessage)
        if (snap.registered) bloodDonorReload(repo, context, busy, selected, offers, offerNearby, message)
    }
    // An error anywhere in refresh appears as the nearby message, so a profile failure still shows
    // on screen.
    LaunchedEffect(Unit) { runCatching { refresh() }.onFailure { nearbyMessage.value = bloodError(it) } }
    val snap = snapshot.value
    SectionCard("Nearby requests", color = Brand.red) {
        // The snapshot is null until the profile loads, so the register prompt waits for a real
        // answer.
        if (snap != null && !snap.registered) UiText("Register as a donor to see nearby requests.")
        val items = nearbyData.value?.let { JSONObject(it).optJSONArray("items") } ?: JSONArray()
        for (i in 0 until items.length()) {
            val r = items.getJSONObject(i)
            // optDouble returns NaN for a missing distance, so the distance label is added only
            // for a real number.
            Detail("${r.optString("bloodGroup")} · ${r.optInt("units")} unit(s)", "${r.optString("hospitalName")} ${r.optDouble("distanceKm").takeIf { !it.isNaN() }?.let(::hospitalDistanceLabel).orEmpty()}")
            // Accepting needs a loaded snapshot; after an accept, the callback reloads the donor's
            // offers.
            if (r.optBoolean("accepted")) UiText("Accepted") else if (snap != null) OutlinedButton({
                scope.launch { acceptNearbyRequest(repo, r.getString("requestId"), language, { scope.launch { bloodDonorReload(repo, context, busy, selected, offers, offerNearby, message) } }, nearbyBusy, nearbyMessage, snap, context, nearbyData) }
            }, enabled = !nearbyBusy.value) { UiText("Accept") }
        }
        if (items.length() == 0 && snap?.registered == true) UiText("No nearby requests right now.")
        val fromHere = withLocation { snap?.let { scope.launch { nearbyLocationRefresh(context, repo, {}, language, nearbyBusy, it, nearbyData, nearbyMessage) } } }
        if (snap != null) OutlinedButton(fromHere) { UiText("Refresh from my location") }
        if (nearbyMessage.value.isNotBlank()) UiText(nearbyMessage.value)
    }
    // Unregistered donors get only the nearby card; returning here also means the result dialog
    // below is never shown for them.
    if (snap?.registered != true) return
    SectionCard("My donation offers") {
        val list = JSONObject(offers.value)
        // With nothing selected, offers holds the list under "items"; after one is opened and
        // reloaded, the same state is read as that single offer's fields.
        if (selected.value.isBlank()) {
            val rows = list.optJSONArray("items") ?: JSONArray()
            for (i in 0 until rows.length()) {
                val o = rows.getJSONObject(i)
                Detail("${o.optString("hospitalName")} · ${o.optString("role")}", o.optString("status"))
                OutlinedButton({ selected.value = o.getString("id"); scope.launch { bloodDonorReload(repo, context, busy, selected, offers, offerNearby, message) } }, content = viewDetailsButtonContent)
            }
            val open = JSONObject(offerNearby.value).optJSONArray("items") ?: JSONArray()
            // Nearby requests not yet accepted are offered again here as quick accept actions,
            // each followed by a reload of the offers.
            for (i in 0 until open.length()) open.getJSONObject(i).takeIf { !it.optBoolean("accepted") }?.let { r ->
                TextButton({ scope.launch { bloodNearbyAccept(repo, r, busy, selected, message); bloodDonorReload(repo, context, busy, selected, offers, offerNearby, message) } }) {
                    UiText("Accept ${r.optString("bloodGroup")} at ${r.optString("hospitalName")}", translate = false)
                }
            }
        } else {
            Detail(list.optString("hospitalName"), "${list.optString("role")} · ${list.optString("status")}")
            // Progress, donation report and withdrawal are offered only while the offer is
            // "Accepted" or "On the way".
            if (list.optString("status") in listOf("Accepted", "On the way")) {
                // The target status goes into action before the update starts, because the helper
                // reads it from that state.
                OutlinedButton({ action.value = "On the way"; scope.launch { bloodDonorStatusUpdate(repo, list, busy, selected, action, context, offers, offerNearby, message) } }) { UiText("On the way") }
                // The report runs through withLocation and gives completeDonation a way to read
                // the current shared location; it sets done and the popup text.
                val report = withLocation { scope.launch { completeDonation({ SharedLocationService.current(it) }, context, repo, language, busy, selected, offers, done, popup, message) } }
                CareButton("I have donated at the hospital", Brand.red, enabled = !busy.value, onClick = report)
                TextButton({ action.value = "Cancelled"; scope.launch { bloodDonorStatusUpdate(repo, list, busy, selected, action, context, offers, offerNearby, message) } }) { UiText("Withdraw") }
            }
            // Clearing the selection and reloading returns to the list of offers.
            TextButton({ selected.value = ""; scope.launch { bloodDonorReload(repo, context, busy, selected, offers, offerNearby, message) } }) { UiText("All offers") }
        }
        if (message.value.isNotBlank()) UiText(message.value)
    }
    // The popup title follows done: "Donation reported" when it succeeded, "Not verified"
    // otherwise.
    if (popup.value.isNotBlank()) AlertDialog(
        onDismissRequest = { popup.value = "" },
        title = { UiText(if (done.value) "Donation reported" else "Not verified") },
        text = { UiText(popup.value) },
        confirmButton = { TextButton({ popup.value = "" }) { UiText("OK") } },
    )
}
