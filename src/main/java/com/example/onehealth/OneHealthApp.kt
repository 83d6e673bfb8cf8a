/*
 * Builds the app's root composition: OneHealthApp wraps the shell in the language host and the
 * opening sequence, and OneHealthShell then decides what is shown in a fixed order: the unlock
 * screen, onboarding, sign-in or guest, and finally the main area, where a string key in
 * screenState picks one screen. Navigation is a string back stack kept in saveable state: open
 * pushes the current key and back pops it, falling back to Home. Change listeners on three
 * settings files keep the drafts, the member's name, the home location label and the session in
 * step with the shell without a restart. Each screen key has its own saveable state slot, and some
 * flows clear a slot so a form starts fresh.
 */
package com.example.onehealth

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.onehealth.accessibility.AccessibilitySettingsScreen
import com.example.onehealth.accessibility.BlindEmergencyAssistScreen
import com.example.onehealth.accessibility.OfflineGuidanceScreen
import com.example.onehealth.accessibility.YbsTravelAssistantScreen
import com.example.onehealth.auth.AccountLoginScreen
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.auth.AppOpening
import com.example.onehealth.charity.CharityDonationsScreen
import com.example.onehealth.charity.CharityOrgRegistrationScreen
import com.example.onehealth.charity.CharityOrganizationsScreen
import com.example.onehealth.charity.CharityRescueActivityScreen
import com.example.onehealth.charity.CharityRescueLandingScreen
import com.example.onehealth.charity.Routes
import com.example.onehealth.blood.BloodRequestScreen
import com.example.onehealth.blood.BloodScreen
import com.example.onehealth.core.i18n.LanguageHost
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.security.AppSecurityStore
import com.example.onehealth.core.security.AppUnlockScreen
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.emergency.AmbulanceVehicleScreen
import com.example.onehealth.emergency.DisasterMeshScreen
import com.example.onehealth.emergency.EmergencyRequestScreen
import com.example.onehealth.emergency.EmergencyTeamScreen
import com.example.onehealth.facilities.HospitalBookingScreen
import com.example.onehealth.facilities.HospitalClinicLandingScreen
import com.example.onehealth.facilities.HospitalReferenceScreen
import com.example.onehealth.facilities.LabTestBookingScreen
import com.example.onehealth.facilities.LaboratoryLandingScreen
import com.example.onehealth.facilities.MyLabResultsScreen
import com.example.onehealth.facilities.NearbyFacilitiesScreen
import com.example.onehealth.facilities.BloodMatchStatusScreen
import com.example.onehealth.facilities.TransportationScreen
import com.example.onehealth.facilities.UserCareScreen
import com.example.onehealth.home.HomeDashboard
import com.example.onehealth.home.HomeLocationScreen
import com.example.onehealth.home.OneHealthOnboarding
import com.example.onehealth.notifications.EmergencyTeamRequestWatcher
import com.example.onehealth.notifications.NotificationAlertWatcher
import com.example.onehealth.notifications.NotificationsScreen
import com.example.onehealth.profile.ProfileScreen
import com.example.onehealth.profile.SmartContactCardScreen
import com.example.onehealth.requests.MyRequestsScreen
import com.example.onehealth.ui.MemberExperienceHost
import kotlinx.coroutines.launch
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// The app shell: language and theme, splash, onboarding, sign-in or guest, app lock, and the
// screens named by strings that the dashboard and the other screens navigate to.

@Composable
fun OneHealthApp() {
    LanguageHost {
        AppOpening {
            OneHealthShell()
        }
    }
}

/**
 * Holds all shell state. The rememberSaveable values survive rotation and process restore. The
 * plain remember values (name, location, firstSignIn) are built again when the shell is recreated,
 * so name and location are reread from settings.
 */
@Composable
private fun OneHealthShell() {
    val context = LocalContext.current
    // Null when the context is not a ComponentActivity; then the lifecycle observer below is never
    // added and the app does not lock again on stop.
    val activity = context as? ComponentActivity
    val scope = rememberCoroutineScope()
    // The onehealth_local file holds the onboarding flag, the drafts, the name, the phone and the
    // social sign-in message; the listener below copies changes into the shell's state.
    val prefs = remember { context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE) }
    // Holds the session keys "token" and "member", which the last listener below watches.
    val secure = remember { SecureBackendPreferences.get(context) }
    val locationPrefs = remember { context.getSharedPreferences("onehealth_location", Context.MODE_PRIVATE) }
    val account = remember { AccountRepository(context) }
    // Read once; onboarding's onFinished writes the flag and flips this state in the same step.
    val onboarded = rememberSaveable { mutableStateOf(prefs.getBoolean("onboarding_complete", false)) }
    // A saved session is used at once if it has not expired locally; restoreSavedSession below
    // then checks it with the server and ends it on a refusal.
    val signedIn = rememberSaveable { mutableStateOf(account.isSignedIn()) }
    // Guest mode is never written to settings, so it lasts only as long as the saved state; a
    // successful social sign-in turns it off.
    val guest = rememberSaveable { mutableStateOf(false) }
    // The first sign-in screen stays until its own onSignedIn, as the "account" key's does.
    val firstSignIn = remember { mutableStateOf(false) }
    // Opening the app counts as reopening it, so the lock shows first whenever it is turned on.
    val locked = rememberSaveable { mutableStateOf(AppSecurityStore.appLockEnabled(context)) }
    // Current screen key. Each branch of the screen when below matches one or more keys; a key
    // matching none shows only the notice.
    val screenState = rememberSaveable { mutableStateOf(HOME) }
    // Keys of the screens under the current one, newest last.
    val backStack = rememberSaveable { mutableStateOf(listOf<String>()) }
    // Keeps each screen's rememberSaveable state under its key, so a screen opened again gets its
    // fields back until removeState clears them.
    val screenStates = rememberSaveableStateHolder()
    // JSON array text of the saved request drafts, each an object with a clientId; the "[]"
    // default keeps JSONArray parsing valid on a first run.
    val draftsState = rememberSaveable { mutableStateOf(prefs.getString("drafts", "[]") ?: "[]") }
    // clientId of the draft the Request blood form is editing; empty means a new request.
    val editingRequestDraftState = rememberSaveable { mutableStateOf("") }
    // Text shown by ShellNotice; a blank value hides it.
    val noticeState = rememberSaveable { mutableStateOf("") }
    val name = remember { mutableStateOf(prefs.getString("name", "").orEmpty()) }
    val location = remember { mutableStateOf(locationLabel(context)) }
    // The tracked request id and its draft are set together by My requests' onOpenTransportation
    // and handed to the Transportation screen and its disposal result.
    val transportTrackingState = rememberSaveable { mutableStateOf("") }
    val transportDraftState = rememberSaveable { mutableStateOf("") }

    // Reopening the screen already shown is ignored, so the stack never gets the same key twice in
    // a row. A real move also clears any notice. Example: at Home, open("Blood") then
    // open("Request blood") leaves the stack [Home, Blood].
    fun open(key: String) {
        if (key == screenState.value) return
        noticeState.value = ""
        backStack.value = backStack.value + screenState.value
        screenState.value = key
    }

    // On an empty stack this shows Home, and dropLast on the empty list keeps it empty, so back
    // never fails. Example: on Request blood with stack [Home, Blood], it shows Blood and leaves
    // [Home]. back does not clear the notice.
    fun back() {
        screenState.value = backStack.value.lastOrNull() ?: HOME
        backStack.value = backStack.value.dropLast(1)
    }

    // A shell that starts signed out skips the server call.
    LaunchedEffect(Unit) {
        if (signedIn.value) signedIn.value = account.restoreSavedSession()
    }
    // Leaving the app (not a rotation) locks it again while App Lock is on.
    DisposableEffect(activity) {
        // The App Lock setting is reread on every stop rather than captured, so turning it off
        // takes effect at once.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && activity?.isChangingConfigurations != true &&
                AppSecurityStore.appLockEnabled(context)
            ) locked.value = true
        }
        activity?.lifecycle?.addObserver(observer)
        // The returned value is what DisposableEffect disposes when activity changes or the shell
        // leaves composition.
        ActivityObserverDisposable(activity, observer)
    }
    // Local settings: the drafts list, the member's name, and the social sign-in result that
    // MainActivity writes when the account-linked link comes back.
    DisposableEffect(prefs) {
        // The social sign-in result is shown once, taken out of the settings as it reaches the notice.
        fun takeSocialResult(changed: SharedPreferences) = changed.getString("socialLinkMessage", "").orEmpty().let {
            if (it.isNotBlank()) {
                noticeState.value = it
                // Removing the key fires this listener again with the same key; its value is then
                // blank, so the notice is not set twice.
                changed.edit().remove("socialLinkMessage").apply()
            }
        }
        // Only these four keys are handled; any other key written to the file is ignored.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { changed, key ->
            when (key) {
                "drafts" -> draftsState.value = changed.getString("drafts", "[]") ?: "[]"
                "name" -> name.value = changed.getString("name", "").orEmpty()
                "socialLinkMessage" -> takeSocialResult(changed)
                "socialAuthRevision" -> {
                    // After a social sign-in, success leaves guest mode and the first sign-in
                    // screen and pops the account screen if it is on top; a failure only updates
                    // signedIn.
                    signedIn.value = account.isSignedIn()
                    if (signedIn.value) {
                        guest.value = false
                        firstSignIn.value = false
                        if (screenState.value == "account") back()
                    }
                }
            }
        }
        // The listener is registered before the pending result is read, so a result written
        // between the two steps is still seen; if both paths catch it, the notice is only set to
        // the same text twice.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // A result that came back before the shell listened.
        takeSocialResult(prefs)
        PrefsListenerDisposable(prefs, listener)
    }
    // The saved home location shown on the dashboard.
    DisposableEffect(locationPrefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "selected") location.value = locationLabel(context)
        }
        locationPrefs.registerOnSharedPreferenceChangeListener(listener)
        OtherPrefsListenerDisposable(locationPrefs, listener)
    }
    // Session changes from anywhere (sign-in, sign-out, a refused token) switch the shell.
    DisposableEffect(secure) {
        // Since Android 11, clearing the whole file calls listeners with a null key, so a full
        // wipe of the session also updates signedIn here.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "token" || key == "member") signedIn.value = account.isSignedIn()
        }
        secure.registerOnSharedPreferenceChangeListener(listener)
        SecurePrefsListenerDisposable(secure, listener)
    }

    when {
        // The order of checks sets priority: the lock covers everything, then onboarding, then
        // sign-in. Guest mode skips only the sign-in branch, never the lock or onboarding.
        locked.value -> AppUnlockScreen(onUnlocked = { locked.value = false })
        !onboarded.value -> OneHealthOnboarding(onFinished = {
            prefs.edit().putBoolean("onboarding_complete", true).apply()
            onboarded.value = true
        })
        (!signedIn.value || firstSignIn.value) && !guest.value -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Setting the hold when this branch first composes keeps it on screen after the
            // session listener turns signedIn on mid sign-in, until AccountLoginScreen's
            // onSignedIn clears it.
            LaunchedEffect(Unit) { firstSignIn.value = true }
            ShellNotice(noticeState)
            Box(Modifier.weight(1f)) {
                AccountLoginScreen(
                    onSignedIn = { firstSignIn.value = false; signedIn.value = account.isSignedIn() },
                    onVehicleLogin = { guest.value = true; open("Vehicle login") },
                )
            }
            // The member stays signed out, so the account screen later shows the sign-in form.
            TextButton({ guest.value = true }, Modifier.navigationBarsPadding()) { UiText("Continue as guest") }
        }
        else -> {
            // System Back pops the shell stack only while it has entries; with an empty stack the
            // press goes on to the activity's own handling.
            BackHandler(backStack.value.isNotEmpty()) { back() }
            Column(Modifier.fillMaxSize()) {
                ShellNotice(noticeState)
                val screen = screenState.value
                // Aliases such as "profile" and "Profile" are separate keys and so have separate
                // saved-state slots.
                screenStates.SaveableStateProvider(screen) {
                    when (screen) {
                        // The dashboard's search, its service list and its "See All" are the dashboard itself.
                        HOME, "search", "all", "All services", "services" -> CardPage {
                            // draftCount turns the drafts text into a badge count, 0 for bad JSON;
                            // the location chip opens the Location screen.
                            HomeDashboard(name.value, location.value, draftCount(draftsState.value), { open("Location") }, ::open)
                        }
                        "notifications", "Updates" -> NotificationsScreen()
                        "Location" -> HomeLocationScreen(onBack = ::back, onSaved = { back() })
                        "Disaster Mesh" -> DisasterMeshScreen(onBack = ::back)
                        "account" -> {
                            // The sign-in screen stays until its own onSignedIn: the session listener turns signedIn on
                            // when the token is saved, while the sign-in still drains the queue.
                            val signingIn = remember { mutableStateOf(!signedIn.value) }
                            // Set once when the account screen composes: a signed-in member sees
                            // the profile, a signed-out one the sign-in form. The choice does not
                            // flip while signedIn changes during the sign-in.
                            if (!signingIn.value) ProfileScreen(::back, ::open) else AccountLoginScreen(
                                onSignedIn = { signedIn.value = account.isSignedIn(); back() },
                                onVehicleLogin = { open("Vehicle login") },
                            )
                        }
                        "My requests" -> MyRequestsScreen(
                            draftsState, ::back, ::open,
                            onEditDraft = { id -> editingRequestDraftState.value = id; screenStates.removeState("Request blood"); open("Request blood") },
                            onOpenTransportation = { id, draft -> transportTrackingState.value = id; transportDraftState.value = draft; open("Transportation") },
                        ) { id ->
                            scope.launch {
                                // Runs in the shell's coroutine scope, which is cancelled if the
                                // shell leaves composition. It is handed the states it may reset,
                                // including the current screen key.
                                deleteDraftAndReset(
                                    context, id, prefs, screenStates, draftsState,
                                    editingRequestDraftState, noticeState, screenState,
                                )
                            }
                        }
                        "Emergency" -> EmergencyRequestScreen(onBack = ::back, onOpen = ::open)
                        "Vehicle login" -> AmbulanceVehicleScreen(onBack = ::back)
                        "Emergency Team" -> {
                            // The portal's own Back (to its previous stage) while it hands one over.
                            val teamBack = remember { mutableStateOf<(() -> Unit)?>(null) }
                            EmergencyTeamScreen(onBackAvailable = { teamBack.value = it }, onVehicleLogin = { open("Vehicle login") })
                            // Composed after the shell's BackHandler, so while enabled it takes
                            // the press first; Compose gives the most recently composed enabled
                            // handler priority.
                            BackHandler(teamBack.value != null) { teamBack.value?.invoke() }
                        }
                        "Request Aid", "Blood match status" -> CardPage { if (screen == "Request Aid") UserCareScreen() else BloodMatchStatusScreen() }
                        "Transportation" -> {
                            // The effect's result decides what happens to the tracked request and
                            // draft when this screen leaves composition.
                            DisposableEffect(Unit) { TransportationStateDisposable(transportTrackingState, transportDraftState) }
                            // Showing all trips drops the one tracked request.
                            CardPage {
                                TransportationScreen(
                                    transportTrackingState.value, transportDraftState.value,
                                    { transportDraftState.value = "" }, { transportTrackingState.value = "" },
                                )
                            }
                        }
                        "profile", "Profile" -> ProfileScreen(::back, ::open)
                        "Smart Contact Card" -> SmartContactCardScreen()
                        "Charity & Rescue" -> CharityRescueLandingScreen(onBack = ::back, navigate = ::open)
                        "Charity Map" -> CharityOrganizationsScreen(onBack = ::back)
                        "Charity Donations" -> CharityDonationsScreen(onBack = ::back)
                        "Charity Org Registration" -> CharityOrgRegistrationScreen(onBack = ::back)
                        // A constant key from the charity package; it must differ from the other
                        // keys here, since when takes the first matching branch.
                        Routes.RESCUE_ACTIVITY -> CharityRescueActivityScreen(onBack = ::back, open = ::open)
                        "Blood", "Request blood" -> {
                            // The blood forms are kept in the drafts list, each under its clientId.
                            val save = { draft: JSONObject ->
                                val saved = JSONObject(draft.toString()).apply { if (optString("clientId").isBlank()) put("clientId", UUID.randomUUID().toString()) }
                                val drafts = JSONArray(draftsState.value)
                                val kept = JSONArray().apply { for (i in 0 until drafts.length()) drafts.optJSONObject(i)?.takeIf { it.optString("clientId") != saved.getString("clientId") }?.let(::put) }
                                draftsState.value = kept.put(saved).toString()
                                prefs.edit().putString("drafts", draftsState.value).apply()
                                editingRequestDraftState.value = saved.getString("clientId")
                                saved
                            }
                            // Blood's "Request blood" starts a new request; My Requests' onEditDraft opens a saved one.
                            val openFromBlood = { key: String ->
                                if (key == "Request blood") { editingRequestDraftState.value = ""; screenStates.removeState(key) }
                                open(key)
                            }
                            // The phone is read from settings on each recomposition, not from
                            // shell state.
                            if (screen == "Blood") BloodScreen(name.value, prefs.getString("phone", "").orEmpty(), ::back, openFromBlood, save)
                            else BloodRequestScreen(
                                JSONArray(draftsState.value).let { d -> (0 until d.length()).map { d.getJSONObject(it) }.firstOrNull { it.optString("clientId") == editingRequestDraftState.value && it.has("patient") } },
                                ::back, save,
                            ) { id -> scope.launch { deleteDraftAndReset(context, id, prefs, screenStates, draftsState, editingRequestDraftState, noticeState, screenState) } }
                        }
                        "Hospital & Clinic" -> HospitalClinicLandingScreen(onBack = ::back, navigate = ::open)
                        "Hospital Clinic Appointment", "hospital_specialties" -> HospitalBookingScreen(onBack = ::back)
                        "my_appointments", "My Appointments" -> HospitalBookingScreen(historyOnly = true, onBack = ::back)
                        "nearby_hospitals", "Nearby Hospital & Clinic" -> HospitalReferenceScreen(onBack = ::back, navigate = ::open)
                        "nearby_pharmacies", "Pharmacy / Medical Shop", "Nearby Laboratory" -> CardPage { NearbyFacilitiesScreen(if (screen == "Nearby Laboratory") "Laboratory" else "Pharmacy") }
                        "Laboratory" -> LaboratoryLandingScreen(onBack = ::back, navigate = ::open)
                        "Lab Test Booking" -> LabTestBookingScreen(onBack = ::back)
                        "Lab Home Sample" -> LabTestBookingScreen(homeSample = true, onBack = ::back)
                        "My Lab Results" -> MyLabResultsScreen(onBack = ::back)
                        "Accessibility" -> AccessibilitySettingsScreen(
                            ::back, { open("Offline Direction Map") }, { open("YBS Travel Assistant") }, { open("Blind Emergency Assist") },
                        )
                        "Offline Direction Map" -> OfflineGuidanceScreen(::back)
                        "YBS Travel Assistant" -> YbsTravelAssistantScreen(::back)
                        "Blind Emergency Assist" -> BlindEmergencyAssistScreen(::back, { open("Emergency") }, { open("Disaster Mesh") })
                    }
                }
            }
            // These sit in the main-area branch, after the screen Column, so they run for members
            // and guests but not on the lock, onboarding or sign-in screens.
            MemberExperienceHost()
            NotificationAlertWatcher(onOpenUpdates = { open("notifications") })
            EmergencyTeamRequestWatcher(onOpenEmergencyTeam = { open("Emergency Team") })
        }
    }
}

/**
 * Key of the dashboard, and the screen back shows when the stack is empty.
 */
private const val HOME = "Home"

/**
 * Gives 0 when the text is not a JSON array, for example "{}" or corrupt settings.
 */
private fun draftCount(drafts: String): Int = runCatching { JSONArray(drafts).length() }.getOrDefault(0)

/**
 * The saved location's label, or the prompt when nothing is saved or the label is blank.
 */
private fun locationLabel(context: Context): String =
    LocationRepository(context).saved()?.label.orEmpty().ifBlank { "Set your location" }

/** A screen of cards, one below the other, scrolled as a page (the dashboard, the care screens). */
@Composable
private fun CardPage(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    content = content,
)

/** The shell's notice (for example the social sign-in result); a tap closes it. */
@Composable
private fun ShellNotice(noticeState: MutableState<String>) {
    // Blank text shows nothing; the Surface's onClick overload makes the whole notice its own
    // click target.
    if (noticeState.value.isNotBlank()) {
        Surface(
            { noticeState.value = "" },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            shape = RoundedCornerShape(14.dp),
            color = Brand.teal.copy(.08f),
        ) { UiText(noticeState.value, Modifier.padding(12.dp), color = Brand.ink, fontSize = 11.sp) }
    }
}
