/*
 * Runs the ambulance vehicle portal screen: the sign-in or forced password change form, the
 * assignment history, and the dashboard for the current assignment. Shared MutableState holders
 * (signed, change, busy, data, detail, error) are passed into the suspend helpers, which write
 * results back into them, and Compose redraws from those values. A launch effect keyed on signed
 * and change loads the dashboard once a session exists and no password change is pending. Status
 * updates post the new step with an optional position, then reload the dashboard, so what is shown
 * always comes from the server's reply.
 */
package com.example.onehealth.emergency

import android.content.Context
import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import com.example.onehealth.core.i18n.CompactLanguageSwitcher
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.LocalSetLanguageBarVisible
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.StatusPill
import kotlinx.coroutines.launch
import org.json.JSONArray

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.onehealth.core.location.SharedLocationService

import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * Raises busy for the whole call, and the finally block lowers it again whether or not the login
 * succeeds.
 */
private suspend fun signIn(repo: AmbulanceVehicleRepository, username: String, password: String, busy: MutableState<Boolean>, signed: MutableState<Boolean>, change: MutableState<Boolean>, verifiedCurrentPassword: MutableState<String>, error: MutableState<String>) {
    busy.value = true
    try {
        val r = repo.login(username, password)
        signed.value = true
        // The login reply decides whether the password change form appears next. A missing flag
        // reads as false.
        change.value = r.optBoolean("mustChangePassword")
        // The typed password is kept only when a change is forced, so the change form need not ask
        // for it again. Otherwise it is blanked so it is not held in state.
        verifiedCurrentPassword.value = if (change.value) password else ""
        error.value = ""
    } catch (e: Exception) {
        // A failed login leaves signed untouched and clears any kept password, so a later change
        // form asks for it again.
        verifiedCurrentPassword.value = ""
        error.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}

/**
 * Posts one status step for the served request, then reloads the dashboard. Any failure, including
 * a dashboard with no assignment object, ends up as the error text.
 */
private suspend fun sendVehicleStatus(action: String, hospital: String, repo: AmbulanceVehicleRepository, r: JSONObject, busy: MutableState<Boolean>, data: MutableState<JSONObject?>, context: Context, error: MutableState<String>, signed: MutableState<Boolean>, detail: MutableState<Boolean>) {
    busy.value = true
    try {
        // The assignment id comes from the last loaded dashboard. If data is null or has no
        // assignment, this throws before anything is sent.
        val body = JSONObject()
            .put("assignmentId", data.value!!.getJSONObject("assignment").getString("id"))
            .put("status", action).put("destinationHospital", hospital)
        // Attach the current location only if it is available within the timeout
        runCatching { withTimeoutOrNull(4_000) { SharedLocationService.current(context) } }.getOrNull()?.let {
            // If no fix arrives within 4 000 ms, or reading it throws, the status is still sent,
            // just without lat/lng.
            body.put("lat", it.lat).put("lng", it.lng)
        }
        // The reload happens after the post succeeds, so the buttons reflect the server's new
        // state. Only the "Completed" step also collapses the assignment detail.
        repo.call("/api/vehicle/requests/${r.getString("id")}/status", body); refresh(repo, context, data, error, signed, detail); if (action == "Completed") detail.value = false
    } catch (e: Exception) { error.value = e.message.orEmpty() } finally { busy.value = false }
}
/**
 * Shared white card with 24 dp corners and 18 dp inner padding. It fills the width and takes a
 * fixed height only when one is given.
 */
@Composable private fun VehicleCard(height: androidx.compose.ui.unit.Dp? = null, content: @Composable () -> Unit) { val cardModifier = if (height != null) Modifier.fillMaxWidth().height(height) else Modifier.fillMaxWidth(); ElevatedCard(cardModifier, shape = RoundedCornerShape(24.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) { Column(Modifier.padding(18.dp), content = { content() }) } }

/** The vehicle portal's data (its assignment, the request it serves, its history); an ended session signs out. */
internal suspend fun refresh(
    repo: AmbulanceVehicleRepository,
    context: Context,
    data: MutableState<JSONObject?>,
    error: MutableState<String>,
    signed: MutableState<Boolean>,
    detail: MutableState<Boolean>,
) {
    try {
        // The whole dashboard object replaces data, so history, request and vehicle all come from
        // this one reply.
        data.value = repo.call("/api/vehicle/dashboard")
        // With no current assignment, the expanded detail is closed so it does not reopen on a
        // later assignment.
        if (data.value?.optJSONObject("assignment") == null) detail.value = false
    } catch (e: Exception) {
        error.value = e.message.orEmpty()
        // A failure only signs the screen out when the repository no longer holds a session. Other
        // errors keep the dashboard and show the message.
        if (!repo.signedIn()) signed.value = false
    }
}

/**
 * Returns the Burmese text when the "my" language is active and the English text otherwise.
 */
private fun invalidQr(my: Boolean) = if (my) "ယာဉ်ဝင်ရန် QR မဟုတ်ပါ။" else "This is not a valid vehicle login QR code."

/**
 * The ambulance vehicle portal: sign in with the fleet's credential (typed, scanned with the camera or read
 * from a QR image), the forced password change, then the dashboard with the current assignment, its status
 * steps, position and route, the assignment history, and sign out. The language bar is hidden while it shows.
 */
@Composable
fun AmbulanceVehicleScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True only for the "my" language code. It picks which invalid-QR message is shown.
    val my = LocalLanguage.current == "my"
    val repo = remember { AmbulanceVehicleRepository(context) }
    val setLanguageBarVisible = LocalSetLanguageBarVisible.current
    // Starts from the repository's stored session, so reopening the screen resumes without a new
    // login.
    val signed = remember { mutableStateOf(repo.signedIn()) }
    // A stored session that still needs a password change opens straight on the change form.
    // verifiedCurrentPassword is then blank, so the current password is asked for.
    val change = remember { mutableStateOf(repo.needsChange()) }
    val verifiedCurrentPassword = remember { mutableStateOf("") }
    // username and hospital survive configuration changes through rememberSaveable. Typed
    // passwords only live in remember and are lost when the screen is recreated.
    val username = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // True while a chosen QR image is being read. It disables the image button so a second read
    // cannot start.
    val reading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The last dashboard reply, or null before the first load or after sign out.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val history = remember { mutableStateOf(false) }
    val detail = remember { mutableStateOf(false) }
    val hospital = rememberSaveable { mutableStateOf("") }

    // Puts the credential's username into the form field before logging in, so it stays visible if
    // the login fails.
    fun loginWith(credential: VehicleQrCredential) = scope.launch {
        username.value = credential.username
        ambulanceVehicleCredentialLogin(repo, credential, busy, signed, change, verifiedCurrentPassword, error)
    }
    // Reads the scanner activity's result. A cancelled scan that carries no "error" extra changes
    // nothing on screen.
    val scanner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val text = result.data?.getStringExtra("vehicleQr")
        if (result.resultCode == Activity.RESULT_OK && text != null) {
            // A QR text that does not parse shows the localized invalid-QR message instead of the
            // parser's own message.
            runCatching { parseVehicleQr(text) }.onSuccess { loginWith(it) }.onFailure { error.value = invalidQr(my) }
        } else result.data?.getStringExtra("error")?.let { error.value = it }
    }
    // Asks for camera permission first, and opens the scanner activity only once it is granted.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanner.launch(Intent(context, VehicleQrScannerActivity::class.java))
        else error.value = "Camera permission is needed to scan the QR."
    }
    // A null uri means no image was picked, and nothing happens.
    val image = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            reading.value = true
            // The reading flag is handed to the reader together with the login and error
            // callbacks.
            scope.launch { readVehicleQrCredential(context, uri, my, reading, ::loginWith, { error.value = it }, ::invalidQr) }
        }
    }
    // Send Position: the device's fix once location may be read.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = data.value?.optJSONObject("request")
        if (!granted) error.value = "Location permission is needed to send the position."
        else if (request != null) scope.launch {
            // A failed location read shows its message and sends nothing.
            runCatching { SharedLocationService.current(context) }
                .onSuccess { sendAmbulancePosition(repo, request, it.lat, it.lng, data, context, error, signed, detail) }
                .onFailure { error.value = it.message.orEmpty() }
        }
    }
    // Hides the language bar when the screen enters. The effect result handed back by
    // LanguageBarVisibilityEffect decides what happens when it leaves.
    DisposableEffect(Unit) {
        setLanguageBarVisible(false)
        LanguageBarVisibilityEffect(setLanguageBarVisible)
    }
    // Runs again whenever signed or change flips. So finishing a login or a password change loads
    // the dashboard once, without a manual refresh.
    LaunchedEffect(signed.value, change.value) {
        if (signed.value && !change.value) refreshPortal(repo, context, data, error, signed, detail)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { UiIcon(Icons.Outlined.ArrowBack, "Back", tint = TeamInk) }
            UiText("Ambulance Vehicle", Modifier.weight(1f), color = TeamInk, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            CompactLanguageSwitcher(showGlobe = false)
            // Refresh is offered only on the dashboard and history views, where a session exists
            // and no change is pending.
            if (signed.value && !change.value) IconButton({ scope.launch { refreshPortal(repo, context, data, error, signed, detail) } }) {
                UiIcon(Icons.Outlined.Refresh, "Refresh", tint = TeamGreen)
            }
        }
        // Errors persist across views until a helper overwrites them.
        if (error.value.isNotBlank()) UiText(error.value, Modifier.testTag("vehicle-error"), color = TeamRed, fontSize = 12.sp)
        when {
            // The form shows while signed out or while a change is pending. This check comes
            // before history, so a forced change always wins.
            !signed.value || change.value -> VehicleCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (!change.value) {
                        AppTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = { UiText("Vehicle username") })
                        AppTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { UiText("Password") },
                            visualTransformation = PasswordVisualTransformation())
                    } else {
                        UiText("Choose a new password for this vehicle.", color = TeamInk)
                        // Opened again later, the password it signed in with is asked for once more.
                        if (verifiedCurrentPassword.value.isBlank()) AppTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(),
                            label = { UiText("Current password") }, visualTransformation = PasswordVisualTransformation())
                        AppTextField(next.value, { next.value = it }, Modifier.fillMaxWidth(), label = { UiText("New password") },
                            visualTransformation = PasswordVisualTransformation())
                    }
                    // One button serves both modes. ambulanceVehicleChangeOrLogin receives both
                    // the login and change fields, and busy blocks double submits.
                    Button(
                        { scope.launch { ambulanceVehicleChangeOrLogin(repo, busy, change, verifiedCurrentPassword, password, next, username, signed, error) } },
                        Modifier.fillMaxWidth(), enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = TeamGreen),
                    ) { UiText(if (change.value) "Save New Password" else "Sign In") }
                    // During a forced change the QR options are replaced by sign out, which
                    // discards the session instead of saving a password.
                    if (change.value) TextButton({ scope.launch { logoutPortal(repo, signed, change, verifiedCurrentPassword, data, history, error) } }) { UiText("Sign out instead") }
                    else {
                        OutlinedButton({ camera.launch(Manifest.permission.CAMERA) }, Modifier.fillMaxWidth(), enabled = !busy.value) { UiText("Scan Vehicle QR") }
                        OutlinedButton({ image.launch("image/*") }, Modifier.fillMaxWidth(), enabled = !busy.value && !reading.value) { UiText("Choose QR Image") }
                    }
                }
            }
            // A missing history array is shown as an empty list. The callback returns to the
            // dashboard.
            history.value -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                VehicleAssignmentHistory(data.value?.optJSONArray("history") ?: JSONArray()) { history.value = false }
            }
            else -> {
                val portal = data.value
                val request = portal?.optJSONObject("request")
                // The plate is shown as-is, without translation, and only when the reply contains
                // a vehicle object.
                portal?.optJSONObject("vehicle")?.let { UiText(it.optString("plate"), color = TeamInk, fontSize = 22.sp, fontWeight = FontWeight.Bold, translate = false) }
                VehicleCard {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (request == null) UiText("No assignment right now.", color = TeamMuted)
                        else {
                            // Missing details become an empty object, so each optString below
                            // shows an empty string instead of throwing.
                            val details = request.optJSONObject("details") ?: JSONObject()
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                UiText(details.optString("incidentType"), Modifier.weight(1f), color = TeamInk, fontWeight = FontWeight.Bold)
                                StatusPill(request.optString("status"), TeamRed)
                            }
                            Detail("Patient name", details.optString("patientName"))
                            Detail("Address", request.optString("address"))
                            Detail("Contact phone", request.optString("contactPhone"))
                            // Only toggles local visibility of the step buttons, field and map. It
                            // sends nothing to the server.
                            TextButton({ detail.value = !detail.value }) { UiText(if (detail.value) "Hide Assignment" else "Open Assignment") }
                        }
                    }
                }
                // The step controls need both a request and an expanded detail. refresh and
                // "Completed" can collapse it.
                if (request != null && detail.value) {
                    // Every step sends the current hospital field text, even the steps placed
                    // before that field.
                    listOf("On the Way", "Arrived at Scene").forEach { step ->
                        Button({ scope.launch { sendVehicleStatus(step, hospital.value, repo, request, busy, data, context, error, signed, detail) } },
                            Modifier.fillMaxWidth(), enabled = !busy.value) { UiText(step) }
                    }
                    AppTextField(hospital.value, { hospital.value = it }, Modifier.fillMaxWidth(), label = { UiText("Destination hospital") })
                    listOf("Hospital Handover", "Completed").forEach { step ->
                        Button({ scope.launch { sendVehicleStatus(step, hospital.value, repo, request, busy, data, context, error, signed, detail) } },
                            Modifier.fillMaxWidth(), enabled = !busy.value) { UiText(step) }
                    }
                    // The position goes out only after the permission dialog, through askLocation.
                    OutlinedButton({ askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION) }, Modifier.fillMaxWidth(), enabled = !busy.value) {
                        UiText("Send Position")
                    }
                    // The route is drawn from the request's origin to its route point.
                    EmergencyRouteMap(teamRouteOrigin(request, false), routePoint(request), false)
                }
                OutlinedButton({ history.value = true }, Modifier.fillMaxWidth()) { UiText("Assignment History") }
                // Signing out clears the session, change flag, kept password, data and history
                // view together.
                TextButton({ scope.launch { logoutPortal(repo, signed, change, verifiedCurrentPassword, data, history, error) } }) { UiText("Sign Out") }
            }
        }
    }
}
