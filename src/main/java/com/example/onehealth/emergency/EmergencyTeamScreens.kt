/*
 * Builds the Emergency Team portal as a Compose stage machine: one saveable stage string picks
 * which card the scrolling column draws, and go() moves between stages while clearing the shared
 * message. EmergencyTeamScreen owns nearly all state as MutableState objects and passes them into
 * suspend helpers launched on its coroutine scope; the helpers write results, errors, busy and
 * sometimes stage back, and recomposition shows the new values. The busy flag, the message line
 * and the stage are shared by every helper, so only one visible error and one enabled/disabled
 * state exist at a time. The dispatcher's fleet view keeps its own token, message and saving flag,
 * and refetches whenever a revision counter changes. The registration form gathers thirteen text
 * fields and an optional photo into one JSON body sent by the screen. loadDashboard, loadList and
 * loadDetail share one pattern: busy is set first, a failure becomes the message, cancellation is
 * rethrown, and busy is always cleared in finally.
 */
package com.example.onehealth.emergency

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.AppRegistration
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.core.i18n.CompactLanguageSwitcher
import com.example.onehealth.core.i18n.LocalInlineLanguageHeader
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.SharedLocationService
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.CareApiException
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.facilities.ServiceRepository
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.Detail
import com.example.onehealth.ui.Selection
import com.example.onehealth.ui.StatusPill
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

// The team palette.
internal val TeamGreen = Color(0xFF00796B)
/**
 * TeamInk colours titles and body text. TeamMuted marks empty states, list subtitles and
 * ambulances that are turned off.
 */
internal val TeamInk = Color(0xFF123E4A)
/**
 * TeamBlue tints the request list rows and their status pills, the entry notice icon and the
 * registration-status link.
 */
internal val TeamBlue = Color(0xFF176DAA)
/**
 * TeamOrange is used for every message line, for the info icons and for the application status
 * pills.
 */
internal val TeamOrange = Color(0xFFBD580E)
internal val TeamMuted = Color(0xFF5F7479)
/**
 * TeamRed is used for the detail status pill and for the sign-out row.
 */
internal val TeamRed = Color(0xFFC62828)

/**
 * Requests shown per list page. With 23 requests, pages 0, 1 and 2 show 10, 10 and 3 rows.
 */
private const val PAGE = 10

/** The previous stage Back returns to; none from the entry and the dashboard (the host's Back leaves). */
private fun previousStage(stage: String, detailId: String): String? = when (stage) {
    "login", "register", "applicationStatus" -> "entry"
    "forgot" -> "login"
    "review" -> "register"
    "settings", "list" -> "dashboard"
    "detail" -> "list"
    "assignVehicle" -> if (detailId.isBlank()) "dashboard" else "detail"
    else -> null
}

/**
 * The Emergency Team portal, a stage machine: entry (sign in, register or request team access, vehicle
 * login, registration status), login, forgot, changePassword, dashboard, settings, list, detail,
 * assignVehicle (the dispatcher's fleet), register, review and applicationStatus. It hands its Back to
 * the host through onBackAvailable and shows the inline language header while it is open.
 */
@Composable
fun EmergencyTeamScreen(onBackAvailable: ((() -> Unit)?) -> Unit, onVehicleLogin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val teamRepo = remember { EmergencyTeamRepository(context) }
    val memberRepo = remember { ServiceRepository(context) }
    val setInlineLanguageHeader = LocalInlineLanguageHeader.current
    // The first stage is dashboard when the repository reports a stored session, and entry
    // otherwise. Saveable states such as this one survive recreation, but the plain remember
    // states (busy, data, items, detail, hospitals) start empty again.
    val stage = rememberSaveable { mutableStateOf(if (teamRepo.signedIn()) "dashboard" else "entry") }
    // The stage a successful password change returns to. Signing in sets it to dashboard, and the
    // settings link sets it to settings. changePasswordSubmit receives it.
    val passwordReturnStage = rememberSaveable { mutableStateOf("dashboard") }
    // username and password are shared between the login, forgot and changePassword cards, so text
    // typed in one card is still there in the next.
    val username = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    // next and confirm hold the new password and its repeat on the changePassword card.
    val next = rememberSaveable { mutableStateOf("") }
    val confirm = rememberSaveable { mutableStateOf("") }
    // Set by every loading helper and read as !busy to disable buttons. It is not saveable, so it
    // starts false again after recreation.
    val busy = remember { mutableStateOf(false) }
    val message = rememberSaveable { mutableStateOf("") }
    // The dashboard JSON is null until the first load. While it is null, the availability switch
    // is disabled and every count shows 0.
    val data = remember { mutableStateOf<JSONObject?>(null) }
    // One of incoming, active or closed. It picks both the highlighted tab and the request set
    // that loadListTask fetches.
    val listScope = rememberSaveable { mutableStateOf("incoming") }
    val items = remember { mutableStateOf(JSONArray()) }
    // Zero-based page into items. Changing scope or refreshing the list resets it to 0.
    val page = rememberSaveable { mutableStateOf(0) }
    // A blank id means no request is selected. previousStage and the fleet's request argument both
    // depend on whether it is blank.
    val detailId = rememberSaveable { mutableStateOf("") }
    // An empty object means not loaded yet. TeamRequestDetail draws nothing while detail has no
    // keys.
    val detail = remember { mutableStateOf(JSONObject()) }
    val hospitals = remember { mutableStateOf(JSONArray()) }
    // The destination hospital code chosen in the detail's selection. It is cleared whenever
    // another request is opened.
    val hospitalCode = rememberSaveable { mutableStateOf("") }
    val cancelReason = rememberSaveable { mutableStateOf("") }

    // The message is cleared on every stage change, so an error from one card does not stay on the
    // next.
    fun go(to: String) { message.value = ""; stage.value = to }
    // Update Team GPS: the device's fix once location may be read.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) message.value = "Location permission is needed to update the team GPS."
        else scope.launch {
            // If the location cannot be read, the exception's message, or an empty string,
            // replaces the message line, and no position update runs.
            runCatching { SharedLocationService.current(context) }
                .onSuccess { EmergencyTeamPositionUpdater(teamRepo, it.lat, it.lng, busy, detailId, detail, message).execute() }
                .onFailure { message.value = it.message.orEmpty() }
        }
    }
    // hospitalCode and cancelReason are passed as their values at click time. The other states are
    // passed as MutableState objects, so the runner can write busy, message, stage, list and
    // detail data back.
    fun action(name: String) = scope.launch {
        EmergencyTeamActionRunner(name, teamRepo, hospitalCode.value, busy, message, stage, detailId, listScope, items, detail, hospitals, cancelReason.value).execute()
    }
    // listScope and page are set before the load is launched, so the load reads the new scope.
    // go() also clears any old message first.
    fun openList(scopeName: String) {
        listScope.value = scopeName; page.value = 0; go("list")
        scope.launch { loadListTask(teamRepo, busy, listScope, items, message, stage) }
    }

    // Keyed on Unit, so the header flag is set once each time the portal enters composition, and
    // the disposable is handed the same setter.
    DisposableEffect(Unit) {
        setInlineLanguageHeader(true)
        LanguageHeaderDisposable(setInlineLanguageHeader)
    }
    // The host's back callback is handed to EmergencyTeamPortalOnDispose once per entry into
    // composition.
    DisposableEffect(Unit) { EmergencyTeamPortalOnDispose(onBackAvailable) }
    // Keyed on stage and detailId because previousStage depends on both. For example,
    // assignVehicle with a blank id hands the host a back that goes to dashboard, and with an id
    // one that goes to detail. Stages without a previous stage hand the host null.
    LaunchedEffect(stage.value, detailId.value) {
        onBackAvailable(previousStage(stage.value, detailId.value)?.let { to -> { go(to) } })
    }
    // A saved session is checked first: it may have ended, or still owe a password change. The
    // incoming-request alert's "Open Team Portal" leaves open_team_portal behind: it opens the incoming list.
    LaunchedEffect(Unit) {
        if (!teamRepo.signedIn()) return@LaunchedEffect
        // When session() throws, the stage drops to entry only if the repository no longer reports
        // a session. Other failures leave the restored stage in place.
        runCatching { teamRepo.session() }.onFailure { if (!teamRepo.signedIn()) stage.value = "entry" }
        // A pending password change takes over before the alert flag is read, so the flag stays
        // stored until a later launch gets past this check.
        if (teamRepo.needsPasswordChange()) { passwordReturnStage.value = "dashboard"; stage.value = "changePassword"; return@LaunchedEffect }
        val alerts = context.getSharedPreferences("onehealth_emergency_team_push", Context.MODE_PRIVATE)
        // The flag is removed whenever it is found. The incoming list opens only if the stage is
        // still dashboard, so a restored detail or list stage consumes the flag without moving.
        if (alerts.getBoolean("open_team_portal", false)) {
            alerts.edit().remove("open_team_portal").apply()
            if (stage.value == "dashboard") openList("incoming")
        }
    }
    // Runs on every change to the stage, so each return to dashboard, from settings, list or
    // fleet, reloads the dashboard, and so does a start on dashboard.
    LaunchedEffect(stage.value) {
        if (stage.value == "dashboard") loadDashboardTask(teamRepo, busy, data, message, stage)
    }
    // A restored stage gets its data again, since the loaded data is not kept across recreation.
    LaunchedEffect(Unit) {
        // Detail and assignVehicle reload only with a selected id. A fleet opened from the
        // dashboard has none and loads its own list.
        when (stage.value) {
            "settings" -> loadDashboardTask(teamRepo, busy, data, message, stage)
            "list" -> loadListTask(teamRepo, busy, listScope, items, message, stage)
            "detail", "assignVehicle" -> if (detailId.value.isNotBlank()) refreshDetail(teamRepo, detailId, busy, detail, hospitals, message)
        }
    }

    // Stage composables such as TeamDashboard emit their cards straight into this scrolling column
    // with 10 dp gaps.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The on-screen back arrow follows the same previousStage rule as the back handed to
            // the host.
            previousStage(stage.value, detailId.value)?.let { to -> IconButton({ go(to) }) { BackIcon() } }
            UiText("Emergency Team", Modifier.weight(1f), color = TeamInk, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // The app's language bar gives way to this inline switcher while the portal is open.
            CompactLanguageSwitcher(showGlobe = false)
            // Only dashboard, list and detail get a refresh button. The dashboard also gets a
            // settings shortcut.
            when (stage.value) {
                "dashboard" -> {
                    IconButton({ scope.launch { loadDashboardTask(teamRepo, busy, data, message, stage) } }) { RefreshIcon() }
                    IconButton({ go("settings") }) { SettingsIcon() }
                }
                "list" -> IconButton({ page.value = 0; scope.launch { loadListTask(teamRepo, busy, listScope, items, message, stage) } }) { RefreshIcon() }
                "detail" -> IconButton({ scope.launch { refreshDetail(teamRepo, detailId, busy, detail, hospitals, message) } }) { RefreshIcon() }
            }
        }
        // One message line, above every stage, shows whatever the last helper or check wrote.
        if (message.value.isNotBlank()) UiText(message.value, Modifier.testTag("team-message"), color = TeamOrange, fontSize = 12.sp)
        when (stage.value) {
            "entry" -> TeamCard {
                TeamNoticeRow()
                Button({ go("login") }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = TeamGreen)) { SignInContent() }
                OutlinedButton({ go("register") }, Modifier.fillMaxWidth()) { RegisterContent() }
                // Vehicle login leaves the portal through the host callback and does not change
                // the stage.
                OutlinedButton(onVehicleLogin, Modifier.fillMaxWidth()) { VehicleLoginText() }
                TextButton({ go("applicationStatus") }) { CheckRegistrationText() }
            }
            "login" -> TeamCard {
                TeamLoginNote()
                TeamField(username, { TeamUsernameLabel() }, { PersonIcon() })
                TeamField(password, { PasswordText() }, { LockIcon() }, secret = true)
                // passwordReturnStage is reset before the runner, so a password change that
                // follows this sign-in returns to the dashboard even if settings set it earlier.
                Button(
                    { scope.launch { passwordReturnStage.value = "dashboard"; EmergencyTeamLoginRunner(teamRepo, username.value, password.value, busy, message, stage).execute() } },
                    Modifier.fillMaxWidth(), enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = TeamGreen),
                ) { SignInButtonContent() }
                TextButton({ go("forgot") }) { ForgotPasswordLabel() }
            }
            "forgot" -> TeamCard {
                TeamField(username, { UsernameText() }, { PersonIcon() })
                // The reset request reads the username shared with the login card, so a name typed
                // there is already filled in.
                Button({ scope.launch { forgotPasswordSubmit(teamRepo, username.value, busy, message) } }, Modifier.fillMaxWidth(), enabled = !busy.value) {
                    RequestPasswordResetContent()
                }
                TextButton({ go("login") }) { BackToSignInContent() }
            }
            "changePassword" -> TeamCard {
                UiText("Choose a new password for your team account.", color = TeamInk)
                // This field is the same password state as the login card, so after a sign-in that
                // leads here it still holds the password just typed.
                TeamField(password, { UiText("Current password") }, { LockIcon() }, secret = true)
                TeamField(next, { PasswordLabel() }, { LockIcon() }, secret = true)
                TeamField(confirm, { NewPasswordLabel() }, { SecurityIcon() }, secret = true)
                Button(
                    {
                        // The match check runs locally: a mismatch only sets the message and
                        // launches nothing.
                        if (next.value != confirm.value) message.value = "The new passwords do not match."
                        else scope.launch {
                            changePasswordSubmit(teamRepo, password.value, next.value, busy, message, passwordReturnStage, stage)
                            // The three fields are cleared only when the stage has left
                            // changePassword after the submit. If it stays, the entries are kept
                            // for another try.
                            if (stage.value != "changePassword") { password.value = ""; next.value = ""; confirm.value = "" }
                        }
                    },
                    Modifier.fillMaxWidth(), enabled = !busy.value, colors = ButtonDefaults.buttonColors(containerColor = TeamGreen),
                ) { SaveNewPasswordContent() }
                // Signing out here does not change the password; logoutAndReset receives the stage
                // to move it.
                TextButton({ scope.launch { logoutAndReset(teamRepo, stage) } }) { SignOutInsteadContent() }
            }
            "dashboard" -> TeamDashboard(data.value, busy.value,
                onAvailability = { scope.launch { updateAvailability(teamRepo, it, busy, data, message, stage) } },
                onList = ::openList,
                onSettings = { go("settings") },
                onFleet = { detailId.value = ""; go("assignVehicle") },
                onSignOut = { scope.launch { logoutAndReset(teamRepo, stage) } })
            "settings" -> TeamSettings(data.value, busy.value,
                onHours = { allDay, from, until -> scope.launch { responseHoursThenDashboard(teamRepo, allDay, from, until, busy, data, message, stage) } },
                onResource = { id, on -> scope.launch { runCatching { teamRepo.resourceAvailability(id, on) }.onFailure { message.value = it.message.orEmpty() }; loadDashboardTask(teamRepo, busy, data, message, stage) } },
                onChangePassword = { passwordReturnStage.value = "settings"; go("changePassword") })
            "list" -> TeamRequestList(listScope.value, items.value, page,
                onScope = ::openList,
                onOpen = { id ->
                    detailId.value = id; hospitalCode.value = ""; cancelReason.value = ""; detail.value = JSONObject(); go("detail")
                    scope.launch { refreshDetail(teamRepo, detailId, busy, detail, hospitals, message) }
                })
            "detail" -> TeamRequestDetail(detail.value, hospitals.value, hospitalCode, cancelReason, busy.value, onAction = ::action,
                onPosition = { askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION) })
            "assignVehicle" -> DispatcherAmbulanceFleet(detail.value.takeIf { detailId.value.isNotBlank() }, onAssigned = {
                go("detail"); scope.launch { refreshDetail(teamRepo, detailId, busy, detail, hospitals, message) }
            })
            "register", "review" -> TeamRegistration(stage.value == "review", busy.value,
                onReview = { go("review") }, onBack = { go("register") },
                onSubmit = { body -> scope.launch { teamApplicationSubmit(memberRepo, body, busy, message, stage) } })
            "applicationStatus" -> TeamApplicationStatus(memberRepo, message)
        }
    }
}

@Composable
private fun TeamCard(content: @Composable ColumnScope.() -> Unit) {
    // The card background is TeamGreen at 5 percent alpha.
    Surface(shape = RoundedCornerShape(18.dp), color = TeamGreen.copy(alpha = 0.05f)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
private fun TeamField(
    value: MutableState<String>,
    label: @Composable () -> Unit,
    icon: (@Composable () -> Unit)? = null,
    secret: Boolean = false,
    lines: Int = 1,
) {
    // lines of 1 gives a single-line field. A larger value, such as 3 for plates, gives a
    // multi-line field at least that many lines tall. secret hides the text with dots.
    AppTextField(
        value.value, { value.value = it }, Modifier.fillMaxWidth(), label = label, leadingIcon = icon,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = lines == 1, minLines = lines, shape = RoundedCornerShape(14.dp),
    )
}

@Composable
private fun TeamDashboard(
    data: JSONObject?,
    busy: Boolean,
    onAvailability: (Boolean) -> Unit,
    onList: (String) -> Unit,
    onSettings: () -> Unit,
    onFleet: () -> Unit,
    onSignOut: () -> Unit,
) {
    // The team name row appears only when the dashboard has a team object.
    val team = data?.optJSONObject("team")
    if (team != null) UiText(team.optString("name"), color = TeamInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    TeamCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UiText("Available for emergency requests", Modifier.weight(1f), color = TeamInk)
            // The switch is on only when available is literally true. It is disabled while busy
            // and before the first dashboard arrives.
            Switch(data?.optBoolean("available") == true, onAvailability, Modifier.testTag("team-available"), enabled = !busy && data != null)
        }
    }
    val counts = data?.optJSONObject("counts")
    // The closed scope reads its count from the completed key. With counts
    // {"incoming":2,"completed":5}, the cards show 2, 0 and 5, and a missing counts object gives 0
    // everywhere.
    listOf("incoming" to "Incoming requests", "active" to "Active responses", "closed" to "Completed").forEach { (scopeName, title) ->
        TeamCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText(title, Modifier.weight(1f), color = TeamInk, fontWeight = FontWeight.SemiBold)
                // translate = false keeps the number from being passed through translation.
                UiText("${counts?.optInt(if (scopeName == "closed") "completed" else scopeName) ?: 0}", Modifier.testTag("team-count-$scopeName"), color = TeamGreen, fontSize = 18.sp, translate = false)
                TextButton({ onList(scopeName) }, Modifier.testTag("team-view-$scopeName")) { viewAllButtonContent() }
            }
        }
    }
    // This Surface overload takes an onClick, so the whole settings row is one tap target.
    Surface({ onSettings() }, shape = RoundedCornerShape(14.dp), color = TeamGreen.copy(alpha = 0.06f)) { settingsRowContent() }
    OutlinedButton(onFleet, Modifier.fillMaxWidth()) { UiText("Ambulance Fleet") }
    TextButton(onSignOut) { signOutButtonContent() }
}

@Composable
private fun TeamSettings(
    data: JSONObject?,
    busy: Boolean,
    onHours: (Boolean, String, String) -> Unit,
    onResource: (String, Boolean) -> Unit,
    onChangePassword: () -> Unit,
) {
    // Keyed on data, so local edits are replaced whenever a new dashboard object arrives.
    // response24h defaults to true when the key or the data is missing.
    val allDay = remember(data) { mutableStateOf(data?.optBoolean("response24h", true) ?: true) }
    val from = remember(data) { mutableStateOf(data?.optString("responseFrom").orEmpty()) }
    val until = remember(data) { mutableStateOf(data?.optString("responseUntil").orEmpty()) }
    TeamCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UiText("Respond 24 hours", Modifier.weight(1f), color = TeamInk)
            Switch(allDay.value, { allDay.value = it })
        }
        // The hours fields hide while responding all day, but their text is kept and still passed
        // to onHours.
        if (!allDay.value) {
            AppTextField(from.value, { from.value = it }, Modifier.fillMaxWidth(), label = { fromLabelContent() }, placeholder = { time7am() })
            AppTextField(until.value, { until.value = it }, Modifier.fillMaxWidth(), label = { untilLabel() }, placeholder = { time2200() })
        }
        // All three values are always sent together, even when allDay is on.
        OutlinedButton({ onHours(allDay.value, from.value, until.value) }, Modifier.fillMaxWidth(), enabled = !busy) { saveResponseHoursButtonContent() }
    }
    // A missing resources array counts as empty, and then the resources card is not drawn.
    val resources = data?.optJSONArray("resources") ?: JSONArray()
    if (resources.length() > 0) TeamCard {
        UiText("Resources", color = TeamInk, fontWeight = FontWeight.SemiBold)
        for (i in 0 until resources.length()) {
            // Entries that are not JSON objects are skipped.
            val resource = resources.optJSONObject(i) ?: continue
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText(resource.optString("name"), Modifier.weight(1f), color = TeamInk)
                // The switch shows the fetched value and only calls onResource, so it changes
                // position only after the dashboard reloads.
                Switch(resource.optBoolean("available"), { onResource(resource.optString("id"), it) }, enabled = !busy)
            }
        }
    }
    TeamCard { verifiedIdentityNote(); roleNote() }
    OutlinedButton(onChangePassword, Modifier.fillMaxWidth()) { UiText("Change Password") }
}

@Composable
private fun TeamRequestList(scopeName: String, items: JSONArray, page: MutableState<Int>, onScope: (String) -> Unit, onOpen: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("incoming" to "Incoming", "active" to "Active", "closed" to "Closed").forEach { (value, label) ->
            if (value == scopeName) Button({}, colors = ButtonDefaults.buttonColors(containerColor = TeamGreen)) { UiText(label) }
            else OutlinedButton({ onScope(value) }) { UiText(label) }
        }
    }
    if (items.length() == 0) UiText("No requests here.", color = TeamMuted)
    // The range is clamped to the item count. Page 2 of 23 items shows indices 20 until 23. A page
    // past the end gives an empty range, and non-object entries are dropped.
    val shown = (page.value * PAGE until minOf(items.length(), (page.value + 1) * PAGE)).mapNotNull { items.optJSONObject(it) }
    shown.forEach { request ->
        val details = request.optJSONObject("details")
        // The request id is used both as the open argument and in the test tag.
        Surface({ onOpen(request.optString("id")) }, Modifier.fillMaxWidth().testTag("team-request-${request.optString("id")}"), shape = RoundedCornerShape(14.dp), color = TeamBlue.copy(alpha = 0.06f)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The incident type is the title, and the request's service fills in when the
                    // type is blank.
                    UiText(details?.optString("incidentType").orEmpty().ifBlank { request.optString("service") }, Modifier.weight(1f), color = TeamInk, fontWeight = FontWeight.SemiBold)
                    StatusPill(request.optString("status"), TeamBlue)
                }
                // Patient name and address are joined with " · ", and blanks are dropped, so a row
                // with only an address shows just that.
                UiText(listOf(details?.optString("patientName").orEmpty(), request.optString("address")).filter { it.isNotBlank() }.joinToString(" · "), color = TeamMuted, fontSize = 12.sp, translate = false)
            }
        }
    }
    // Paging buttons appear only when there are more than PAGE requests.
    if (items.length() > PAGE) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({ page.value-- }, enabled = page.value > 0) { outlinedPreviousButtonContent() }
        // Next is enabled while (page + 1) * PAGE is below the count. With 20 items, page 1 gives
        // 20 < 20, so Next is disabled.
        Button({ page.value++ }, enabled = (page.value + 1) * PAGE < items.length(), colors = ButtonDefaults.buttonColors(containerColor = TeamGreen)) { nextPageButtonContent() }
    }
}

@Composable
private fun TeamRequestDetail(
    request: JSONObject,
    hospitals: JSONArray,
    hospitalCode: MutableState<String>,
    cancelReason: MutableState<String>,
    busy: Boolean,
    onAction: (String) -> Unit,
    onPosition: () -> Unit,
) {
    // An empty object means the detail has not loaded, so the composable draws nothing, map
    // included.
    if (request.length() == 0) return
    val status = request.optString("status")
    val details = request.optJSONObject("details") ?: JSONObject()
    // optString on a JSON null returns the text "null", so isNull is checked first. Only a
    // present, non-null, non-blank assigned_team counts as assigned.
    val mine = !request.isNull("assigned_team") && request.optString("assigned_team").isNotBlank()
    // Status strings found in closedStatuses end the response actions.
    val open = status !in closedStatuses
    TeamCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UiText(details.optString("incidentType"), Modifier.weight(1f), color = TeamInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            StatusPill(status, TeamRed)
        }
        Detail("Request", request.optString("id"))
        Detail("Patient name", details.optString("patientName"))
        // victimCount defaults to 1 when it is missing.
        Detail("Victims", details.optInt("victimCount", 1).toString())
        Detail("Urgency", details.optString("urgency"))
        Detail("Contact phone", request.optString("contactPhone"))
        Detail("Address", request.optString("address"))
        Detail("Nearby landmark", details.optString("landmark"))
        Detail("Note for responders", details.optString("note"))
        request.optJSONObject("assignedAmbulance")?.let { Detail("Ambulance", it.optString("plate")) }
        request.optJSONObject("destinationHospital")?.let { Detail("Destination hospital", it.optString("name")) }
    }
    // An unassigned request offers only accept and decline, whatever its status. An assigned
    // request that is closed shows no buttons, only the card and the map.
    if (!mine) {
        Button({ onAction("accept") }, Modifier.fillMaxWidth(), enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = TeamGreen)) { UiText("Accept Request") }
        OutlinedButton({ onAction("decline") }, Modifier.fillMaxWidth(), enabled = !busy) { declineText() }
    } else if (open) {
        OutlinedButton(onPosition, Modifier.fillMaxWidth(), enabled = !busy) { updateGpsContent() }
        // The names given to onAction are status texts or the commands assignVehicle and
        // cancelVehicle. action forwards each to EmergencyTeamActionRunner along with the chosen
        // hospital and reason.
        Button({ onAction("On the Way") }, Modifier.fillMaxWidth(), enabled = !busy) { startResponseContent() }
        Button({ onAction("Arrived at Scene") }, Modifier.fillMaxWidth(), enabled = !busy) { arrivedAtSceneContent() }
        val options = (0 until hospitals.length()).mapNotNull { hospitals.optJSONObject(it) }
        // Each hospital's code is hospital_code, or code when that is blank. Selection works by
        // name, so when two hospitals share a name, picking either stores the first one's code.
        if (options.isNotEmpty()) Selection(
            "Destination hospital",
            options.find { it.optString("hospital_code").ifBlank { it.optString("code") } == hospitalCode.value }?.optString("name").orEmpty(),
            options.map { it.optString("name") },
            { name -> hospitalCode.value = options.find { it.optString("name") == name }?.let { it.optString("hospital_code").ifBlank { it.optString("code") } }.orEmpty() },
        )
        Button({ onAction("Hospital Handover") }, Modifier.fillMaxWidth(), enabled = !busy) { hospitalHandoverContent() }
        Button({ onAction("Completed") }, Modifier.fillMaxWidth(), enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = TeamGreen)) { completeOnSceneContent() }
        OutlinedButton({ onAction("assignVehicle") }, Modifier.fillMaxWidth(), enabled = !busy) {
            if (request.optJSONObject("assignedAmbulance") != null) reassignAmbulanceText() else assignAmbulanceText()
        }
        // The reason typed here is read only when cancelVehicle is launched.
        AppTextField(cancelReason.value, { cancelReason.value = it }, Modifier.fillMaxWidth(), label = { cancellationReasonLabel() })
        OutlinedButton({ onAction("cancelVehicle") }, Modifier.fillMaxWidth(), enabled = !busy) { cancelEmergencyRequestContent() }
    }
    // To the incident until the team is there, then to the chosen hospital.
    val hospital = selectedRouteHospital(request, hospitals, hospitalCode.value)
    // The route turns to the hospital only when the status is exactly Arrived at Scene and
    // selectedRouteHospital returned one. Otherwise it leads to the request's own point.
    val toHospital = status == "Arrived at Scene" && hospital != null
    // The !! holds because toHospital is true only when hospital is not null.
    EmergencyRouteMap(teamRouteOrigin(request, toHospital), if (toHospital) hospitalRoutePoint(hospital!!) else routePoint(request), toHospital)
}

/**
 * The dispatcher's fleet: the team's ambulances, add or edit a plate, turn one on or off, reset its
 * password (its credential shown once to copy), and assign one to the open request with a reason.
 */
@Composable
private fun DispatcherAmbulanceFleet(request: JSONObject?, onAssigned: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The token is read once under teamToken, and an empty string stands for no entry. It is
    // remembered, so it is not reread on recomposition.
    val token = remember { SecureBackendPreferences.get(context).getString("teamToken", "").orEmpty() }
    val fleet = remember { mutableStateOf(JSONArray()) }
    val plate = rememberSaveable { mutableStateOf("") }
    val editId = rememberSaveable { mutableStateOf("") }
    val credential = remember { mutableStateOf<JSONObject?>(null) }
    val copied = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val reason = rememberSaveable { mutableStateOf("") }
    // Each call to refresh bumps revision, which restarts the LaunchedEffect below and refetches
    // the fleet. The first composition fetches at revision 0.
    val revision = remember { mutableStateOf(0) }
    val refresh: () -> Unit = { revision.value++ }
    LaunchedEffect(revision.value) {
        // The ambulances are requested with no body and the team token. A missing items array
        // becomes an empty fleet.
        runCatching { CareApi.request(ServerConfig.url(context), "/api/team/ambulances", null, token) }
            .onSuccess { fleet.value = it.optJSONArray("items") ?: JSONArray() }
            .onFailure { if (it is CancellationException) throw it; message.value = it.message.orEmpty() }
    }
    if (message.value.isNotBlank()) UiText(message.value, Modifier.testTag("fleet-message"), color = TeamOrange, fontSize = 12.sp)
    TeamCard {
        // A blank editId means a new ambulance. Edit fills editId and the plate, and the card
        // switches to editing.
        UiText(if (editId.value.isBlank()) "Add Ambulance" else "Edit Plate", color = TeamInk, fontWeight = FontWeight.SemiBold)
        VehiclePlateInput(plate.value, { plate.value = it }, enabled = !saving.value)
        Button(
            {
                scope.launch {
                    // Saving gets setters instead of states, so it can show a credential, clear
                    // the form, reset copied and trigger refresh through these lambdas.
                    saveFleetAmbulance(context, token, editId.value, plate.value, fleet.value, refresh, { credential.value = it },
                        { saving.value = it }, { message.value = it }, { plate.value = it }, { editId.value = it }, { copied.value = it })
                }
            },
            Modifier.fillMaxWidth(), enabled = !saving.value && validVehiclePlate(plateAscii(plate.value)),
            colors = ButtonDefaults.buttonColors(containerColor = TeamGreen),
        ) { UiText("Save Ambulance") }
    }
    // The credential card stays while credential is non-null. Both save and password reset can set
    // it.
    credential.value?.let { c ->
        TeamCard {
            UiText("Vehicle credential (shown once)", color = TeamInk, fontWeight = FontWeight.SemiBold)
            Detail("Username", c.optString("username"))
            Detail("Password", c.optString("password"))
            TextButton({
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                // The qr field is copied, or "username password" when qr is blank. The
                // getSystemService call returns null when no clipboard service exists, and then
                // nothing is copied.
                clipboard?.setPrimaryClip(ClipData.newPlainText("OneHealth vehicle", c.optString("qr").ifBlank { "${c.optString("username")} ${c.optString("password")}" }))
                // copied switches the label to Copied. saving or resetting can set it back through
                // the passed setters.
                copied.value = true
            }) { UiText(if (copied.value) "Copied" else "Copy Credential") }
        }
    }
    // The reason field appears only when the fleet was opened for a request.
    if (request != null) AppTextField(reason.value, { reason.value = it }, Modifier.fillMaxWidth(), label = { UiText("Reason for assignment / reassignment") })
    for (i in 0 until fleet.value.length()) {
        val v = fleet.value.optJSONObject(i) ?: continue
        val active = v.optBoolean("active")
        TeamCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText(v.optString("plate"), Modifier.weight(1f).testTag("fleet-plate-${v.optString("plate")}"), color = TeamInk, fontWeight = FontWeight.Bold, translate = false)
                // The pill reads Off for an inactive ambulance, On a request when an assignment
                // object is present, and Ready otherwise. Active ambulances are green and inactive
                // ones muted.
                StatusPill(if (!active) "Off" else if (v.optJSONObject("assignment") != null) "On a request" else "Ready", if (active) TeamGreen else TeamMuted)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Edit copies this ambulance's id and plate into the form at the top.
                TextButton({ editId.value = v.optString("id"); plate.value = v.optString("plate") }) { UiText("Edit") }
                TextButton({ scope.launch { setAmbulanceActive(context, v, active, token, refresh, saving, message) } }) { UiText(if (active) "Turn Off" else "Turn On") }
                TextButton({ scope.launch { resetAmbulancePassword(context, v, token, saving, credential, copied, message) } }, Modifier.testTag("fleet-reset-${v.optString("plate")}")) { UiText("Reset Password") }
            }
            // Assignment is offered only for a given request, to an active ambulance with no
            // current assignment.
            if (request != null && active && v.optJSONObject("assignment") == null) Button(
                {
                    scope.launch {
                        // The last flag is true when the request already has an assigned
                        // ambulance, which marks the call as a reassignment.
                        assignFleetAmbulance(context, token, request, v.optString("id"), reason.value, request.optJSONObject("assignedAmbulance") != null,
                            { saving.value = it }, { message.value = it }, onAssigned)
                    }
                },
                Modifier.fillMaxWidth().testTag("fleet-assign-${v.optString("plate")}"), enabled = !saving.value,
            ) { UiText("Assign to this Request") }
        }
    }
}

/** The team registration (application) form, then its review; a member account sends it. */
@Composable
private fun TeamRegistration(review: Boolean, busy: Boolean, onReview: () -> Unit, onBack: () -> Unit, onSubmit: (JSONObject) -> Unit) {
    // Each field is saveable under its own name, so entries survive recreation and the switch to
    // review and back.
    val fields = listOf("organizationName", "registrationNumber", "branchName", "branchAddress", "latitude", "longitude",
        "contactPerson", "contactPhone", "ambulancePlates", "notes", "username", "password", "confirmPassword")
        .associateWith { rememberSaveable(it) { mutableStateOf("") } }
    val message = remember { mutableStateOf("") }
    // The registration or licence document's photo, sent as JPEG in base64.
    val photo = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // A null bitmap, from a cancelled camera or a failed decode, leaves any earlier photo in
    // place.
    fun keep(bitmap: Bitmap?) {
        bitmap ?: return
        val out = ByteArrayOutputStream()
        // JPEG at quality 85. NO_WRAP gives base64 without line breaks, which fits in one JSON
        // string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        photo.value = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
    // TakePicturePreview hands back a small Bitmap directly, or null when cancelled.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview(), ::keep)
    // A cancelled picker gives a null uri. An unreadable or undecodable file becomes null through
    // runCatching and is ignored by keep.
    val choosePhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { keep(runCatching { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }.getOrNull()) }
    }
    // The body is built at call time. Every field except confirmPassword, latitude and longitude
    // goes in trimmed, and the later puts then replace password and ambulancePlates and add the
    // coordinates.
    fun body() = JSONObject().apply {
        photo.value?.let { put("licensePhoto", it) }
        fields.forEach { (key, state) -> if (key != "confirmPassword" && key != "latitude" && key != "longitude") put(key, state.value.trim()) }
        // This put replaces the trimmed copy, so spaces at either end of the password are sent as
        // typed.
        put("password", fields.getValue("password").value)
        // Text such as "12.5" becomes the number 12.5. Blank or unparsable text becomes JSON null
        // rather than leaving the key out.
        put("branchLat", fields.getValue("latitude").value.toDoubleOrNull() ?: JSONObject.NULL)
        put("branchLng", fields.getValue("longitude").value.toDoubleOrNull() ?: JSONObject.NULL)
        // Each line is trimmed and put through plateAscii, and blank results are dropped. Text
        // with two plate lines and an empty line between them gives a two-element array.
        put("ambulancePlates", JSONArray(fields.getValue("ambulancePlates").value.lines().map { plateAscii(it.trim()) }.filter { it.isNotBlank() }))
    }
    // Review shows a summary and returns early, so the form below is not drawn.
    if (review) {
        TeamCard {
            ReviewRegistrationText()
            listOf("organizationName" to "Organization", "registrationNumber" to "Registration / License No.", "branchName" to "Branch",
                "branchAddress" to "Branch address", "contactPerson" to "Contact person", "contactPhone" to "Contact phone", "username" to "Username")
                .forEach { (key, label) -> Detail(label, fields.getValue(key).value) }
            SubmittingNoticeRow()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onBack) { BackTextButtonContent() }
                // onSubmit receives a body built when Submit is tapped, from the current field
                // values.
                TextButton({ onSubmit(body()) }, enabled = !busy) { SubmitTextButtonContent() }
            }
        }
        return
    }
    TeamCard {
        TeamField(fields.getValue("organizationName"), { OrganizationNameLabel() })
        TeamField(fields.getValue("registrationNumber"), { RegistrationLabel() })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton({ takePhoto.launch(null) }) { TakePhotoButtonContent() }
            OutlinedButton({ choosePhoto.launch("image/*") }) { ChoosePhotoButtonContent() }
            // The clear button appears only while a photo is held.
            if (photo.value != null) IconButton({ photo.value = null }) { CloseIcon() }
        }
        TeamField(fields.getValue("branchName"), { BranchResponseBaseLabel() })
        TeamField(fields.getValue("branchAddress"), { BranchAddressLabel() })
        val lat = fields.getValue("latitude"); val lng = fields.getValue("longitude")
        LocationPointPicker(lat.value.toDoubleOrNull()?.let { a -> lng.value.toDoubleOrNull()?.let { RoutePoint(a, it) } }) {
            lat.value = "%.6f".format(java.util.Locale.US, it.lat); lng.value = "%.6f".format(java.util.Locale.US, it.lng)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) { TeamField(lat, { LatitudeLabel() }) }
            Column(Modifier.weight(1f)) { TeamField(lng, { LongitudeLabel() }) }
        }
        TeamField(fields.getValue("contactPerson"), { ContactPersonLabel() })
        TeamField(fields.getValue("contactPhone"), { ContactPhoneLabel() })
        TeamField(fields.getValue("ambulancePlates"), { AmbulancePlateNumbersLabel() }, lines = 3)
        TeamField(fields.getValue("notes"), { VerificationNotesLabel() }, lines = 2)
        TeamField(fields.getValue("username"), { DesiredUsernameLabel() }, { PersonIcon() })
        TeamField(fields.getValue("password"), { RegistrationPasswordLabel() }, { LockIcon() }, secret = true)
        TeamField(fields.getValue("confirmPassword"), { ConfirmPasswordLabel() }, { LockIcon() }, secret = true)
        if (message.value.isNotBlank()) UiText(message.value, color = TeamOrange, fontSize = 12.sp)
        Button(
            {
                // Only the password match is checked here. A mismatch sets the message and stays,
                // while a match clears the message and moves to review. Starred fields are not
                // checked.
                message.value = if (fields.getValue("password").value != fields.getValue("confirmPassword").value) "The passwords do not match." else ""
                if (message.value.isBlank()) onReview()
            },
            Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = TeamGreen),
        ) { TeamSoftButtonContent() }
    }
}

/** The member's team applications and where each stands. */
@Composable
private fun TeamApplicationStatus(memberRepo: ServiceRepository, message: MutableState<String>) {
    // null means not loaded. A failed load leaves it null, so nothing but the portal's message is
    // shown.
    val applications = remember { mutableStateOf<JSONArray?>(null) }
    LaunchedEffect(Unit) {
        // Errors go into the portal's shared message, which shows above this stage.
        runCatching { memberRepo.myTeamApplications() }
            .onSuccess { applications.value = it.optJSONArray("items") ?: JSONArray() }
            .onFailure { if (it is CancellationException) throw it; message.value = it.message.orEmpty() }
    }
    val items = applications.value ?: return
    // An empty list shows the empty-state column, and the loop below then draws no cards.
    if (items.length() == 0) EmptyRegistrationColumn()
    for (i in 0 until items.length()) {
        val application = items.optJSONObject(i) ?: continue
        TeamCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText(application.optString("organizationName"), Modifier.weight(1f), color = TeamInk, fontWeight = FontWeight.SemiBold, translate = false)
                StatusPill(application.optString("status"), TeamOrange)
            }
            Detail("Branch", application.optString("branchName"))
        }
    }
}

/** The team's dashboard into data; an ended session (the repository has dropped it) goes back to the entry. */
internal suspend fun loadDashboard(
    teamRepo: EmergencyTeamRepository,
    busy: MutableState<Boolean>,
    data: MutableState<in JSONObject>,
    message: MutableState<String>,
    stage: MutableState<String>,
) {
    // data is MutableState<in JSONObject>, so the screen's MutableState<JSONObject?> can be
    // passed. busy is raised before the call and lowered in finally, even on cancellation.
    busy.value = true
    try {
        data.value = teamRepo.dashboard()
    } catch (e: CancellationException) {
        // Cancellation is caught before Exception and rethrown, so a cancelled load never becomes
        // a message.
        throw e
    } catch (e: Exception) {
        message.value = e.message.orEmpty()
        // Only a failure after which the repository reports no session moves the stage to entry.
        // Other failures keep the stage and show the message.
        if (!teamRepo.signedIn()) stage.value = "entry"
    } finally {
        busy.value = false
    }
}

/** The requests of the list's scope (incoming, active, closed) into items. */
internal suspend fun loadList(
    repo: EmergencyTeamRepository,
    busy: MutableState<Boolean>,
    listScope: MutableState<String>,
    items: MutableState<JSONArray>,
    message: MutableState<String>,
    stage: MutableState<String>,
) {
    busy.value = true
    try {
        // The scope is read when the call is made. A response without items replaces the list with
        // an empty one.
        items.value = repo.requests(listScope.value).optJSONArray("items") ?: JSONArray()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.message.orEmpty()
        // As with the dashboard, the stage falls back to entry only when the session has gone.
        if (!repo.signedIn()) stage.value = "entry"
    } finally {
        busy.value = false
    }
}

/** The request shown in the detail, and the hospitals its patient can be taken to. */
internal suspend fun loadDetail(
    repo: EmergencyTeamRepository,
    detailId: MutableState<String>,
    busy: MutableState<Boolean>,
    detail: MutableState<JSONObject>,
    hospitals: MutableState<JSONArray>,
    message: MutableState<String>,
) {
    busy.value = true
    try {
        // The request is fetched before its hospitals. If it fails, neither value changes. If only
        // the hospitals fail, the new detail is kept next to the old hospital list. The stage is
        // never changed here.
        detail.value = repo.request(detailId.value)
        hospitals.value = repo.hospitals(detailId.value).optJSONArray("items") ?: JSONArray()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}

// ---- the portal's pieces

@Composable
private fun TeamNoticeRow() {
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier.padding(11.dp)
    ) {
        // The icon has no description, since the text beside it carries the meaning.
        UiIcon(Icons.Outlined.VerifiedUser, contentDescription = null, modifier = Modifier.size(19.dp), tint = TeamBlue)
        Spacer(Modifier.width(8.dp))
        UiText(
            "Only verified and authorized Emergency Team accounts can receive and accept live Emergency Requests.",
            color = TeamInk,
            fontSize = 9.5.sp,
            lineHeight = 12.sp
        )
    }
}

@Composable
private fun RowScope.SignInContent() {
    UiIcon(Icons.Outlined.Login, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    // This row content goes inside the entry card's green sign-in button.
    UiText("Sign in to Emergency Team")
}

@Composable
private fun RowScope.RegisterContent() {
    UiIcon(Icons.Outlined.AppRegistration, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    UiText("Register / Request Team Access")
}

@Composable
private fun RowScope.VehicleLoginText() {
    // This label goes on the outlined vehicle-login button, which hands off to the host.
    UiText("Vehicle Login")
}

@Composable
private fun RowScope.CheckRegistrationText() {
    // Blue text on a TextButton that opens applicationStatus.
    UiText("Check registration status", color = TeamBlue)
}

@Composable
private fun BackIcon() {
    // The arrow is the only content of its IconButton, so it carries the Back description for
    // accessibility.
    UiIcon(Icons.Outlined.ArrowBack, contentDescription = "Back", modifier = Modifier.size(21.dp), tint = TeamInk)
}

@Composable
private fun PersonIcon() {
    // The leading icon on both the username fields.
    UiIcon(Icons.Outlined.Person, contentDescription = null)
}

@Composable
private fun UsernameText() {
    // The username label on the forgot card, in place of the team username label.
    UiText("Username")
}

@Composable
private fun PasswordText() {
    // The label on the login password field.
    UiText("Password")
}

@Composable
private fun LockIcon() {
    // The leading icon on every password field.
    UiIcon(Icons.Outlined.Lock, contentDescription = null)
}

@Composable
private fun RowScope.SignInButtonContent() {
    UiIcon(Icons.Outlined.Login, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    // The login card's green button uses the same login icon as the entry card.
    UiText("Sign In")
}

@Composable
private fun RowScope.ForgotPasswordLabel() {
    // This label opens the forgot stage.
    UiText("Forgot Password?")
}

@Composable
private fun TeamLoginNote() {
    // The info note leads the login card, with an orange icon at the top left of its text.
    Row(Modifier.padding(11.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        UiIcon(Icons.Outlined.Info, contentDescription = null, tint = TeamOrange, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(7.dp))
        UiText(
            "Team login is separate from the normal OneHealth member account. Each authorized responder should use their own account for audit history.",
            fontSize = 9.2.sp,
            color = TeamInk,
            lineHeight = 12.sp
        )
    }
}

@Composable
private fun TeamUsernameLabel() {
    // The username label on the login card.
    UiText("Team username")
}

@Composable
private fun RowScope.RequestPasswordResetContent() {
    // The label on the forgot card's button, which is disabled while busy.
    UiText("Request Password Reset")
}

@Composable
private fun RowScope.BackToSignInContent() {
    // The label on the forgot card's link that returns to login.
    UiText("Back to Sign In")
}

@Composable
private fun PasswordLabel() {
    // Used as the label of the next field on the changePassword card.
    UiText("New password")
}

@Composable
private fun SecurityIcon() {
    // The leading icon on the confirm field of the changePassword card.
    UiIcon(Icons.Outlined.Security, contentDescription = null)
}

@Composable
private fun NewPasswordLabel() {
    // Used as the label of the confirm field on the changePassword card.
    UiText("Confirm new password")
}

@Composable
private fun RowScope.SaveNewPasswordContent() {
    UiIcon(Icons.Outlined.VerifiedUser, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    // The label of the changePassword card's green save button.
    UiText("Save New Password")
}

@Composable
private fun RowScope.SignOutInsteadContent() {
    // The label of the changePassword card's link that signs out through logoutAndReset.
    UiText("Sign out instead")
}

// Composable labels, button contents and icons used by the emergency team forms.

@Composable
private fun OrganizationNameLabel() { UiText("Organization name *") }

@Composable
private fun RegistrationLabel() { UiText("Registration / License No. *") }

@Composable
private fun RowScope.TakePhotoButtonContent() {
    // Positional arguments here are icon, description (none), modifier and tint.
    UiIcon(Icons.Outlined.PhotoCamera, null, Modifier.size(18.dp), TeamGreen)
    Spacer(Modifier.width(5.dp))
    UiText("Take Photo", color = TeamGreen, fontSize = 8.5.sp)
}

@Composable
private fun RowScope.ChoosePhotoButtonContent() {
    UiIcon(Icons.Outlined.PhotoLibrary, null, Modifier.size(18.dp), TeamGreen)
    Spacer(Modifier.width(5.dp))
    UiText("Choose Photo", color = TeamGreen, fontSize = 8.5.sp)
}

@Composable
private fun BranchResponseBaseLabel() { UiText("Branch / Response base *") }

@Composable
private fun BranchAddressLabel() { UiText("Branch address *") }

@Composable
private fun LatitudeLabel() { UiText("Latitude *") }

@Composable
private fun LongitudeLabel() { UiText("Longitude *") }

@Composable
private fun CloseIcon() {
    // The close icon is alone in its IconButton, so it has a Close description.
    UiIcon(Icons.Outlined.Close, "Close", Modifier.size(17.dp), TeamMuted)
}

@Composable
private fun ContactPersonLabel() { UiText("Contact person *") }

@Composable
private fun ContactPhoneLabel() { UiText("Contact phone *") }

/**
 * The plates field is three lines tall, and each non-blank line becomes one array entry in the
 * body.
 */
@Composable
private fun AmbulancePlateNumbersLabel() { UiText("Ambulance plate numbers (one per line)") }

/**
 * The notes field is two lines tall and is sent trimmed under the notes key.
 */
@Composable
private fun VerificationNotesLabel() { UiText("Verification notes (optional)") }

/**
 * The username field on the registration form, sent trimmed under the username key.
 */
@Composable
private fun DesiredUsernameLabel() { UiText("Desired username *") }

/**
 * The registration password field, sent untrimmed.
 */
@Composable
private fun RegistrationPasswordLabel() { UiText("Password *") }

/**
 * The confirm field is compared with the password but never put in the body.
 */
@Composable
private fun ConfirmPasswordLabel() { UiText("Confirm password *") }

// This file shows part of the emergency team screens' content: the
// composable pieces for the submit, review, back, notice, empty-state and
// refresh or settings icon elements. The team colours it uses are declared
// elsewhere in the same file facade.

@Composable
private fun RowScope.TeamSoftButtonContent() {
    // The form's button leads to review, even though its text matches the real submit button on
    // the review card.
    UiIcon(Icons.Outlined.Send, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    UiText("Submit for Verification")
}

@Composable
private fun ReviewRegistrationText() {
    // The heading at the top of the review card.
    UiText("Review Registration")
}

@Composable
private fun RowScope.BackTextButtonContent() {
    // This label returns to the form, where all entries are still kept.
    UiText("Back")
}

@Composable
private fun RowScope.SubmitTextButtonContent() {
    // The review card's submit label. That button is disabled while busy.
    UiText("Submit for Verification")
}

@Composable
private fun SubmittingNoticeRow() {
    // Shown on the review card just above its buttons.
    Row(
        modifier = Modifier.padding(11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        UiIcon(Icons.Outlined.Info, null, tint = TeamOrange, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(7.dp))
        UiText(
            text = "Submitting does not authorize dispatch access. OneHealth Admin must verify the organization, branch and team before an Emergency Team account can receive requests.",
            color = TeamInk,
            fontSize = 9.2.sp,
            lineHeight = 12.sp
        )
    }
}

@Composable
private fun EmptyRegistrationColumn() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The empty state for an application list that loaded but holds no items.
        UiIcon(Icons.Outlined.Assignment, null, tint = TeamMuted, modifier = Modifier.size(31.dp))
        Spacer(Modifier.height(7.dp))
        UiText("No team registration requests yet.", color = TeamMuted)
    }
}

@Composable
private fun RefreshIcon() {
    // The refresh button has no text, so its icon carries a Refresh description.
    UiIcon(Icons.Outlined.Refresh, "Refresh", tint = TeamGreen, modifier = Modifier.size(20.dp))
}

@Composable
private fun SettingsIcon() {
    // The settings shortcut sits in the dashboard header, and its icon is described for
    // accessibility.
    UiIcon(Icons.Outlined.Settings, "Dashboard Settings", tint = TeamInk, modifier = Modifier.size(21.dp))
}

// This part of the emergency team screens file holds the composable content
// lambdas used by the settings row, the text and outlined buttons, and the
// icon and sign-out items of the team screens. Each function below is one of
// those pieces, written as a plain composable.
@Composable private fun settingsRowContent() {
    // The row sits inside a clickable Surface, and its trailing chevron marks it as navigation.
    Row(Modifier.padding(horizontal = 11.dp, vertical = 9.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        UiIcon(Icons.Outlined.Settings, null, Modifier.size(18.dp), TeamGreen); Spacer(Modifier.width(7.dp))
        UiText("Dashboard Settings", Modifier.weight(1f), color = TeamInk, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold)
        UiIcon(Icons.Outlined.ChevronRight, null, Modifier.size(17.dp), TeamGreen)
    }
}
/**
 * The View All content for each dashboard count card, which opens the list for that scope.
 */
@Composable private fun RowScope.viewAllButtonContent() { UiText("View All", color = TeamGreen, fontSize = 8.5.sp); Spacer(Modifier.width(2.dp)); UiIcon(Icons.Outlined.ChevronRight, null, Modifier.size(15.dp), TeamGreen) }
/**
 * Content of the Previous button, which is disabled on page 0.
 */
@Composable private fun RowScope.outlinedPreviousButtonContent() { UiIcon(Icons.Outlined.ChevronLeft, null, Modifier.size(16.dp)); Spacer(Modifier.width(3.dp)); UiText("Previous", fontSize = 8.sp) }
/**
 * White text and icon, to stand out on the green Next button.
 */
@Composable private fun RowScope.nextPageButtonContent() { UiText("Next Page", color = Color.White, fontSize = 8.sp); Spacer(Modifier.width(3.dp)); UiIcon(Icons.Outlined.ChevronRight, null, Modifier.size(16.dp), Color.White) }
/**
 * The sign-out row is red on both the icon and the text.
 */
@Composable private fun RowScope.signOutButtonContent() { UiIcon(Icons.Outlined.Logout, null, Modifier.size(18.dp), tint = TeamRed); Spacer(Modifier.width(7.dp)); UiText("Sign Out Emergency Team", color = TeamRed, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
/**
 * The label of the settings card's start-time field.
 */
@Composable private fun fromLabelContent() { UiText("From") }

// Small composable snippets used by the emergency team screens: schedule times,
// notes, icons and button contents.

// Clock times are shown as-is rather than translated.
@Composable
private fun time7am() {
    // The placeholder of the From field.
    UiText("07:00", translate = false)
}

@Composable
private fun untilLabel() {
    // The label of the settings card's end-time field.
    UiText("Until")
}

@Composable
private fun time2200() {
    // The placeholder of the Until field.
    UiText("22:00", translate = false)
}

@Composable
private fun RowScope.saveResponseHoursButtonContent() {
    UiIcon(Icons.Outlined.Schedule, null, Modifier.size(17.dp), TeamGreen)
    Spacer(Modifier.width(6.dp))
    // The label of the settings card's outlined save button.
    UiText("Save Response Hours", color = TeamGreen)
}

@Composable
private fun verifiedIdentityNote() {
    // The first of the two notes on the settings card, drawn together in one TeamCard.
    UiText(
        "Verified organization and branch identity is managed by OneHealth Backend so operational users cannot accidentally change trusted dispatch information.",
        modifier = Modifier.padding(11.dp),
        color = TeamInk,
        fontSize = 8.7.sp,
        lineHeight = 12.sp,
    )
}

@Composable
private fun roleNote() {
    // The second of the two notes on the settings card.
    UiText(
        "Team-user roles and permission changes are controlled by the organization administrator / OneHealth Backend. Mobile operational users cannot elevate their own access.",
        modifier = Modifier.padding(11.dp),
        color = TeamInk,
        fontSize = 8.7.sp,
        lineHeight = 12.sp,
    )
}

@Composable
private fun RowScope.updateGpsContent() {
    // The content of the outlined button that asks for location and sends the team's position.
    UiIcon(Icons.Outlined.MyLocation, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    UiText("Update Team GPS", fontSize = 8.5.sp)
}

@Composable
private fun RowScope.reassignAmbulanceText() {
    // Chosen when the request already has an assignedAmbulance object.
    UiText("Reassign Ambulance")
}

@Composable
private fun RowScope.assignAmbulanceText() {
    // Chosen when the request has no assignedAmbulance object.
    UiText("Assign Ambulance")
}

@Composable
private fun RowScope.declineText() {
    // The outlined decline button, shown only for requests not assigned to a team.
    UiText("Decline")
}

@Composable
private fun RowScope.startResponseContent() {
    UiIcon(Icons.Outlined.NearMe, null, Modifier.size(17.dp))
    Spacer(Modifier.width(5.dp))
    // This button sends the On the Way action.
    UiText("Start Response · On the Way")
}

@Composable
private fun RowScope.arrivedAtSceneContent() {
    UiIcon(Icons.Outlined.Place, null, Modifier.size(17.dp))
    Spacer(Modifier.width(5.dp))
    // This button sends Arrived at Scene, the status that turns the route map toward the chosen
    // hospital.
    UiText("Arrived at Scene")
}

@Composable
private fun RowScope.completeOnSceneContent() {
    // This button sends the Completed action.
    UiText("Complete on Scene")
}

@Composable
private fun RowScope.hospitalHandoverContent() {
    UiIcon(Icons.Outlined.LocalHospital, null, Modifier.size(17.dp))
    Spacer(Modifier.width(5.dp))
    // This button sends Hospital Handover, with the chosen hospital code passed along.
    UiText("Hospital Arrival / Handover")
}

@Composable
private fun cancellationReasonLabel() {
    // The label of the reason field read by cancelVehicle.
    UiText("Cancellation reason")
}

@Composable
private fun RowScope.cancelEmergencyRequestContent() {
    // This button sends the cancelVehicle action with the typed reason.
    UiText("Cancel Emergency Request")
}

