/*
 * Covers the member's care request screen, reached from the dashboard, and the blood match status
 * screen, under Robolectric against the backend from startBackend. Setup registers a member whose
 * username ends in BackendServer.randomHex(4) and marks onboarding done. The request tests check
 * the screen and the rows of RequestQueue, which show whether a submission was synced or never
 * queued. The location test checks the saved local location and the server's copy read through
 * ServiceRepository. The blood match test first proposes a match for the signed-in member on the
 * server, then hosts BloodMatchStatusScreen in a plain ComponentActivity.
 */
package com.example.onehealth.facilities

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.i18n.LanguageHost
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.startBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The user care request screen (the charity landing's Request Help) and the blood match status screen, signed in,
 * against the backend stand-in. Nothing in the build leads to the blood match screen yet: it is shown on a bare
 * activity as the shell shows it.
 */
@RunWith(RobolectricTestRunner::class)
class UserCareTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun signIn() = runBlocking {
        AccountRepository(context).signIn(startBackend(), "register", "care-" + BackendServer.randomHex(4), "secret1", "Care Tester", "09123456789")
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        // runBlocking returns its last expression, so the trailing Unit keeps signIn's return type
        // void, as JUnit requires of a Before method.
        Unit
    }

    /** From the dashboard's Charity & Rescue to its Request Help. */
    private fun openRequestAid() {
        // setup takes the activity through create, start and resume; the tests only use the
        // compose rule, so the activity is not kept.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("home-service-Charity & Rescue")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("home-service-Charity & Rescue")).performSemanticsAction(SemanticsActions.OnClick)
        tap("Request Help")
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Several clickable nodes may share a label. onLast takes the last in tree order instead of
     * failing as onNode would.
     */
    private fun tap(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Substring match, polled for up to 20 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Sets the location by hand and asks for the nearest available branch, which opens the request form. */
    private fun locateAndAutoAssign() {
        openRequestAid()
        field("Latitude").performTextInput("16.7784")
        field("Longitude").performTextInput("96.1597")
        field("Address").performTextInput("Sule Pagoda Road, Kyauktada")
        tap("Save location")
        waitFor("Saved on this device")
        // onNode needs exactly one toggleable node on this screen.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun submittedRequestIsSentThroughTheQueueAndListed() {
        locateAndAutoAssign()
        field("What help do you need?").performTextInput("Food and water for a family of four")
        tap("Submit request")
        // The listed request shows its type and status together once the server has it.
        waitFor("Medical Aid · Searching")
        compose.onAllNodesWithText("CR-000001").onLast().assertExists()
        val row = runBlocking { RequestQueue(context).rows() }.single()
        assertEquals("SYNCED", row.status)
        // The queue row keeps the server's receipt, whose id is the one the list shows.
        assertEquals("CR-000001", org.json.JSONObject(row.receipt).getString("id"))
    }

    @Test
    fun requestWithoutTheHelpNeededIsRefusedAndNotSent() {
        locateAndAutoAssign()
        tap("Submit request")
        waitFor("Describe the help you need.")
        // Refused before queuing: the list stays empty and RequestQueue has no rows.
        compose.onAllNodesWithText("No submitted requests.").onLast().assertExists()
        assertEquals(0, runBlocking { RequestQueue(context).rows() }.size)
    }

    @Test
    fun currentLocationFillsThePanelAndSavingSharesItWithTheServer() {
        // Both location permissions are granted and a fix is fed before launch, so Use current
        // location can read 16.83, 96.14.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 16.83; longitude = 96.14; accuracy = 12f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        openRequestAid()
        tap("Use current location")
        waitFor("Location detected.")
        tap("Save location")
        waitFor("Saved on this device")
        // Saved on the phone first, it is then shared with the server.
        compose.waitUntil(10_000) { runBlocking { ServiceRepository(context).location() }.has("lat") }
        val shared = runBlocking { ServiceRepository(context).location() }
        assertEquals(listOf(16.83, 96.14), listOf(shared.getDouble("lat"), shared.getDouble("lng")))
        // A delta of 0.0 requires the locally saved latitude to equal the fix exactly.
        assertEquals(16.83, LocationRepository(context).saved()!!.latitude!!, 0.0)
    }

    @Test
    fun donorAcceptsAProposedBloodMatch() {
        // The signed-in member's id from the secure preferences, or an empty string when none is
        // stored.
        val member = SecureBackendPreferences.get(context).getString("member", "").orEmpty()
        // The value returned by proposeMatch is expected on screen as text, as the assertion below
        // checks.
        val match = BackendServer.get().care.proposeMatch(member, "Yangon General Hospital", "O+")
        // Registers ComponentActivity with the shadow package manager so Robolectric can build it
        // without a manifest entry.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // LanguageHost and a scrolling column wrap the screen in the way the shell does.
            LanguageHost { Column(Modifier.verticalScroll(rememberScrollState())) { BloodMatchStatusScreen() } }
        }
        waitFor("Proposed")
        compose.onAllNodesWithText(match).onLast().assertExists()
        tap("Accept as donor")
        waitFor("Accepted")
        // Once accepted, the screen no longer offers the accept button.
        compose.onAllNodesWithText("Accept as donor").assertCountEquals(0)
    }
}
