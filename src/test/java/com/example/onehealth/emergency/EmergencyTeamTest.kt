/*
 * Tests the Emergency Team side of the app. It covers a team account that start seeds on the
 * backend, member requests that memberRequest posts straight to the API, and the portal in
 * MainActivity. In the portal the team signs in, lists incoming requests, accepts and updates
 * them, manages ambulances and picks a destination hospital. teamLogin and teamSignedIn skip the
 * UI sign-in: they call the login and password-change endpoints and write the token and identity
 * into SecureBackendPreferences, so the app opens already signed in as the team. Results are read
 * back from BackendServer's team, emergency and blood stores. Waits poll semantics nodes or server
 * state for up to ten seconds.
 */
package com.example.onehealth.emergency

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.facilities.ServiceRepository
import com.example.onehealth.requests.openMyRequests
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.startBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Emergency Team portal and the dispatcher's fleet, over requests members sent to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmergencyTeamTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Base address returned by startBackend; set in start and used by every direct API call.
     */
    private lateinit var server: String
    /**
     * Id of the team seeded in start, used to read its account from the server.
     */
    private lateinit var teamId: String

    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun start() {
        server = startBackend()
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        // Seeds a team with a temporary password at 16.80, 96.15; its first sign-in has to replace
        // that password.
        teamId = BackendServer.get().teams.addTeam("north.rescue", "Temp-2026", "North Rescue", 16.80, 96.15)
    }

    /** Another member's emergency request, sent from their phone. */
    private fun memberRequest(patient: String): String = runBlocking {
        // Registers a member named after the patient: the username is m plus the patient's letters
        // in lower case, so "Ab Cd" gives mabcd. Each name therefore maps to exactly one username,
        // and calling this twice with one name registers that username again.
        val token = CareApi.request(server, "/api/account/register", JSONObject().put("username", "m" + patient.filter(Char::isLetter).lowercase())
            .put("password", "secret12").put("name", patient).put("phone", "0942000")).getString("token")
        // Posted with the member's token and clientId c-<patient>; the id in the response is what
        // the function returns.
        CareApi.request(server, "/api/emergency/requests", JSONObject().put("clientId", "c-$patient").put("lat", 16.83).put("lng", 96.14)
            .put("address", "Pyay Road").put("contactPhone", "0942111").put("details", JSONObject().put("incidentType", "Road Accident").put("patientName", patient)), token)
    }.getString("id")

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForTag(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The status as the server holds it, independent of what the screen shows.
     */
    private fun status(id: String) = BackendServer.get().emergency.request(id).getString("status")

    private fun openPortal() {
        // The first screen offers the guest entry only once it has loaded.
        waitFor("Continue as guest")
        compose.onNodeWithText("Continue as guest").performClick()
        waitForTag("home-service-Emergency")
        compose.onNodeWithTag("home-service-Emergency").performSemanticsAction(SemanticsActions.OnClick)
        // As a guest, the portal shows the team sign-in entry.
        compose.onNodeWithText("Emergency Team Portal").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun teamSignsInChangesItsPasswordAndTakesARequestToCompleted() {
        val id = memberRequest("Daw Mya")
        ActivityScenario.launch(MainActivity::class.java).use {
            openPortal()
            compose.onNodeWithText("Sign in to Emergency Team").performClick()
            field("Team username").performTextInput("north.rescue")
            field("Password").performTextInput("wrong-one")
            compose.onNodeWithText("Sign In").performClick()
            // A wrong password shows this error, and the assertion below checks that no team token
            // was stored.
            waitFor("Wrong team username or password.")

            assertFalse(SecureBackendPreferences.get(context).contains("teamToken"))
            // performTextInput appends, so the wrong password is cleared before the right one is
            // typed.
            field("Password").performTextClearance()
            field("Password").performTextInput("Temp-2026")
            compose.onNodeWithText("Sign In").performClick()
            // The temporary password must be changed first.
            waitFor("Save New Password")
            field("New password").performTextInput("North-Rescue-1")
            field("Confirm new password").performTextInput("North-Rescue-1")
            compose.onNodeWithText("Save New Password").performClick()
            waitFor("North Rescue")
            // The incoming count must read 1, for the one member request made before launch.
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("team-count-incoming") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }

            // The toggle starts on; a single click turns availability off on the server.
            compose.onNodeWithTag("team-available").performClick()
            compose.waitUntil(10_000) { !BackendServer.get().teams.account(teamId).getBoolean("available") }

            compose.onNodeWithTag("team-view-incoming").performSemanticsAction(SemanticsActions.OnClick)
            // Each request row is tagged with its id, so exactly the member's request is opened.
            waitForTag("team-request-$id")
            compose.onNodeWithTag("team-request-$id").performClick()
            waitFor("Accept Request")
            compose.onNodeWithText("Accept Request").performSemanticsAction(SemanticsActions.OnClick)
            // Accepting sets the server status to Accepted, after which the screen offers Complete
            // on Scene.
            compose.waitUntil(10_000) { status(id) == "Accepted" }
            waitFor("Complete on Scene")
            compose.onNodeWithText("Complete on Scene").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { status(id) == "Completed" }
        }
    }

    /** The team's first login, with the password change it asks for; returns the login. */
    private fun teamLogin() = runBlocking {
        // The token from this login is also used for the password change, and this login object is
        // what the function returns and teamSignedIn stores.
        val login = CareApi.request(server, "/api/team/login", JSONObject().put("username", "north.rescue").put("password", "Temp-2026"))
        CareApi.request(server, "/api/team/change-password", JSONObject().put("currentPassword", "Temp-2026").put("newPassword", "North-Rescue-1"), login.getString("token"))
        login
    }

    /** The team signed in on this phone, its first password already changed. */
    private fun teamSignedIn() = teamLogin().let { login ->
        SecureBackendPreferences.get(context).edit().putString("teamToken", login.getString("token"))
            .putString("teamIdentity", login.getJSONObject("team").toString()).commit()
    }

    /** From the start, as a guest, the signed-in team's portal opens the member's request and accepts it. */
    private fun acceptInPortal(id: String) {
        waitFor("Continue as guest")
        compose.onNodeWithText("Continue as guest").performClick()
        // With a team token already stored, the guest home offers Open Team Portal directly.
        waitFor("Open Team Portal")
        compose.onNodeWithText("Open Team Portal").performClick()
        waitForTag("team-request-$id")
        compose.onNodeWithTag("team-request-$id").performClick()
        waitFor("Accept Request")
        compose.onNodeWithText("Accept Request").performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun typePlate(prefix: String, number: String) {
        // The plate form opens after the click that asks for it, so its Prefix field is waited for
        // before typing.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("Prefix")).fetchSemanticsNodes().isNotEmpty() }
        field("Prefix").performTextInput(prefix)
        field("Number").performTextInput(number)
        compose.onNodeWithText("Save Ambulance").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun incomingAlertOpensThePortalAndTheDispatcherAddsResetsAndAssignsAnAmbulance() {
        teamSignedIn()
        val id = memberRequest("U Hla")
        ActivityScenario.launch(MainActivity::class.java).use {
            acceptInPortal(id)
            waitFor("Assign Ambulance")
            compose.onNodeWithText("Assign Ambulance").performSemanticsAction(SemanticsActions.OnClick)

            typePlate("1Q", "9776")
            waitFor("Vehicle credential (shown once)")
            // The credential is read from the server and must be shown on screen as it is.
            val first = BackendServer.get().teams.vehicle("1Q-9776").getString("password")
            compose.onNodeWithText(first).assertExists()
            // Saving the same plate a second time is refused as a duplicate.
            typePlate("1Q", "9776")
            waitFor("Duplicate ambulance plate number")

            compose.onNodeWithTag("fleet-reset-1Q-9776").performSemanticsAction(SemanticsActions.OnClick)
            // Reset issues a new password on the server. The wait ends once it differs from the
            // first, and the new value must then be shown.
            compose.waitUntil(10_000) { BackendServer.get().teams.vehicle("1Q-9776").getString("password") != first }
            waitFor(BackendServer.get().teams.vehicle("1Q-9776").getString("password"))

            compose.onNodeWithTag("fleet-assign-1Q-9776").performSemanticsAction(SemanticsActions.OnClick)
            // Assigning writes the ambulance into the request's assignedAmbulance, and the button
            // then reads Reassign Ambulance.
            compose.waitUntil(10_000) { BackendServer.get().emergency.request(id).optJSONObject("assignedAmbulance") != null }
            assertEquals("1Q-9776", BackendServer.get().emergency.request(id).getJSONObject("assignedAmbulance").getString("plate"))
            waitFor("Reassign Ambulance")
        }
    }

    @Test
    fun theTeamTakesItsDestinationHospitalFromTheHospitalMaster() {
        // Adds a hospital with code YGH-1 to the blood store's hospitals, which the destination
        // picker lists.
        BackendServer.get().blood.addHospital("YGH-1", "Yangon General Hospital", "Yangon", "Lanmadaw", 16.7797, 96.1496)
        teamSignedIn()
        val id = memberRequest("Ko Min")
        ActivityScenario.launch(MainActivity::class.java).use {
            acceptInPortal(id)
            waitFor("Destination hospital")
            // The picker is opened through its content description rather than its visible text.
            compose.onNodeWithContentDescription("Choose Destination hospital").performSemanticsAction(SemanticsActions.OnClick)
            // The list opens inline below the field, where the option is picked.
            compose.onNodeWithText("Yangon General Hospital").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Hospital Arrival / Handover").performSemanticsAction(SemanticsActions.OnClick)
            // Handover sends the chosen hospital, and the server keeps its code and name under
            // destinationHospital.
            compose.waitUntil(10_000) { BackendServer.get().emergency.request(id).optJSONObject("destinationHospital")?.optString("hospital_code") == "YGH-1" }
            assertEquals("Yangon General Hospital", BackendServer.get().emergency.request(id).getJSONObject("destinationHospital").getString("name"))
        }
    }

    @Test
    fun theRequestListIsLoadedAgainWhenThePhoneIsTurned() {
        teamSignedIn()
        val id = memberRequest("Ma Thu")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("Continue as guest")
            compose.onNodeWithText("Continue as guest").performClick()
            waitFor("Open Team Portal")
            compose.onNodeWithText("Open Team Portal").performClick()
            waitForTag("team-request-$id")
            // Turning the phone keeps the open list, and its requests are shown again.
            scenario.recreate()
            waitForTag("team-request-$id")
        }
    }

    @Test
    fun memberAppliesForTeamAccessAndSeesItsStatus() {
        // A member is signed in first, so the app opens on the dashboard rather than the guest
        // entry.
        runBlocking { AccountRepository(context).signIn(server, "register", "ko.aung", "secret12", "Ko Aung", "09421230000") }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForTag("home-service-Emergency")
            compose.onNodeWithTag("home-service-Emergency").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Emergency Team Portal").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Register / Request Team Access").performClick()
            // Fields are matched by their full labels, each ending in the asterisk shown on the
            // form.
            listOf(
                "Organization name *" to "Hlaing Rescue", "Registration / License No. *" to "RG-4411", "Branch / Response base *" to "Hlaing",
                "Branch address *" to "No. 5, Insein Road", "Latitude *" to "16.85", "Longitude *" to "96.12", "Contact person *" to "Ko Aung",
                "Contact phone *" to "09421230000", "Desired username *" to "hlaing.rescue", "Password *" to "Hlaing-2026", "Confirm password *" to "Hlaing-2026",
            ).forEach { (label, value) -> field(label).performTextInput(value) }
            // The first press opens a review page; the second press on that page submits the
            // application.
            compose.onNodeWithText("Submit for Verification").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("Review Registration")
            compose.onNodeWithText("Submit for Verification").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("Pending Verification")
            compose.onNodeWithText("Hlaing Rescue").assertExists()

            // Once OneHealth approves it, the team signs in with the username and password it chose.
            val application = runBlocking { ServiceRepository(context).myTeamApplications() }.getJSONArray("items").getJSONObject(0)
            // Approves the member's first listed application, read through ServiceRepository, so
            // the chosen username and password can sign in.
            BackendServer.get().teams.approve(application.getString("id"))
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("Sign in to Emergency Team").performClick()
            field("Team username").performTextInput("hlaing.rescue")
            field("Password").performTextInput("Hlaing-2026")
            compose.onNodeWithText("Sign In").performClick()
            // The dashboard names the team once it has loaded.
            waitFor("Available for emergency requests")
            waitFor("Hlaing Rescue")
        }
    }

    @Test
    fun requestTheTeamCompletedIsOfferedToItsMemberForFeedback() {
        // Registers and signs in a member, then posts the request with the token that sign-in
        // stored under token.
        val id = runBlocking {
            AccountRepository(context).signIn(server, "register", "daw.khin", "secret12", "Daw Khin", "09421230001")
            // orEmpty turns a missing token into an empty string, so the call still receives a
            // String.
            val member = SecureBackendPreferences.get(context).getString("token", "").orEmpty()
            CareApi.request(server, "/api/emergency/requests", JSONObject().put("clientId", "c-khin").put("lat", 16.83).put("lng", 96.14)
                .put("address", "Pyay Road").put("contactPhone", "0942111").put("details", JSONObject().put("incidentType", "Fall")), member).getString("id")
        }
        // teamLogin changes the password, but the token from the login before that change is still
        // used here.
        val team = teamLogin().getString("token")
        runBlocking {
            CareApi.request(server, "/api/team/requests/$id/accept", JSONObject(), team)
            // The team accepts and completes the request straight through the API, without the
            // portal.
            CareApi.request(server, "/api/team/requests/$id/status", JSONObject().put("status", "Completed"), team)
        }
        compose.openMyRequests().use {
            compose.onNodeWithText("ဝန်ဆောင်မှုရှေ့ဆက်ဆောင်ရွက်ချက်").performSemanticsAction(SemanticsActions.OnClick)
            // The completed request is listed by Emergency and the last eight characters of its
            // id.
            waitFor("Emergency · " + id.takeLast(8))
        }
    }

    @Test
    fun pushOfANewRequestReachesTheTeamAlert() {
        teamSignedIn()
        val id = memberRequest("Ma Su")
        // Starts TeamPushService with the request id as a push would carry it; startCommand gets
        // flags 0 and start id 1.
        Robolectric.buildService(TeamPushService::class.java, Intent().putExtra("requestId", id)).create().startCommand(0, 1)
        val alerts = context.getSharedPreferences("onehealth_emergency_team_push", Context.MODE_PRIVATE)
        // Polls at most 100 times, each time idling the main looper and sleeping 50 ms, about five
        // seconds in all, until the alert preferences hold this id.
        repeat(100) { if (alerts.getString("pending_request_id", "") != id) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } }
        // The alert body joins the incident type and the patient name with a middle dot.
        assertEquals("Road Accident · Ma Su", alerts.getString("pending_body", ""))
    }
}
