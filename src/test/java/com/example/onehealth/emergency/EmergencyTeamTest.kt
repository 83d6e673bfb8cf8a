package com.example.onehealth.emergency

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.startBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Emergency Team portal and the dispatcher's fleet, over requests members sent to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmergencyTeamTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: String
    private lateinit var teamId: String

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun start() {
        server = startBackend()
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        teamId = BackendServer.get().teams.addTeam("north.rescue", "Temp-2026", "North Rescue", 16.80, 96.15)
    }

    /** Another member's emergency request, sent from their phone. */
    private fun memberRequest(patient: String): String = runBlocking {
        val token = CareApi.request(server, "/api/account/register", JSONObject().put("username", "m" + patient.filter(Char::isLetter).lowercase())
            .put("password", "secret12").put("name", patient).put("phone", "0942000")).getString("token")
        CareApi.request(server, "/api/emergency/requests", JSONObject().put("clientId", "c-$patient").put("lat", 16.83).put("lng", 96.14)
            .put("address", "Pyay Road").put("contactPhone", "0942111").put("details", JSONObject().put("incidentType", "Road Accident").put("patientName", patient)), token)
    }.getString("id")

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForTag(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
    private fun status(id: String) = BackendServer.get().emergency.request(id).getString("status")

    private fun openPortal() {
        waitFor("Continue as guest")
        compose.onNodeWithText("Continue as guest").performClick()
        waitForTag("home-service-Emergency")
        compose.onNodeWithTag("home-service-Emergency").performScrollTo().performClick()
        compose.onNodeWithText("Emergency Team Portal").performScrollTo().performClick()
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
            waitFor("Wrong team username or password.")

            assertFalse(SecureBackendPreferences.get(context).contains("teamToken"))
            field("Password").performTextClearance()
            field("Password").performTextInput("Temp-2026")
            compose.onNodeWithText("Sign In").performClick()
            // The temporary password must be changed first.
            waitFor("Save New Password")
            field("New password").performTextInput("North-Rescue-1")
            field("Confirm new password").performTextInput("North-Rescue-1")
            compose.onNodeWithText("Save New Password").performClick()
            waitFor("North Rescue")
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("team-count-incoming") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }

            compose.onNodeWithTag("team-available").performClick()
            compose.waitUntil(10_000) { !BackendServer.get().teams.account(teamId).getBoolean("available") }

            compose.onNodeWithTag("team-view-incoming").performScrollTo().performClick()
            waitForTag("team-request-$id")
            compose.onNodeWithTag("team-request-$id").performClick()
            waitFor("Accept Request")
            compose.onNodeWithText("Accept Request").performScrollTo().performClick()
            compose.waitUntil(10_000) { status(id) == "Accepted" }
            waitFor("Complete on Scene")
            compose.onNodeWithText("Complete on Scene").performScrollTo().performClick()
            compose.waitUntil(10_000) { status(id) == "Completed" }
        }
    }
}
