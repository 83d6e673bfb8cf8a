/*
 * Drives a signed-in member's emergency request through MainActivity's UI and checks the result on
 * the backend. The request is saved to RequestQueue and sent, then shown with its status, a route
 * map, a directions link and a cancel that takes a reason. Before each test, start brings up the
 * backend, skips onboarding, signs in, grants fine location and posts a GPS fix at 16.83, 96.14;
 * those coordinates reappear in the server copy, the map page and the directions link. Both tests
 * fill the form through send, which differs only in the phone; a blank phone gets the request
 * refused and shown for review.
 */
package com.example.onehealth.emergency

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.await
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.startBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The member's emergency request from the dashboard's Emergency tile, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EmergencyRequestTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun start() {
        val server = startBackend()
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        runBlocking { AccountRepository(context).signIn(server, "register", "khin", "secret12", "Khin", "09421234569") }
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Wall-clock and elapsed-realtime stamps are both set to now, so the fix looks as recent
        // as a live reading.
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 16.83; longitude = 96.14; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * A text field is found by its label among the nodes that accept text input.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Walks the view tree depth first and collects every WebView, so the map's page can be found
     * from the window's decor view.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** From the dashboard: an incident, the current location, the patient and the phone (none when blank), then Send. */
    private fun send(phone: String) {
        // The dashboard tile appears only after the home screen loads, so it is waited for before
        // the click.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home-service-Emergency")).fetchSemanticsNodes().isNotEmpty() }
        // The click is run as a semantics action, which needs no hit test on a visible node.
        compose.onNodeWithTag("home-service-Emergency").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithTag("emergency-incident-Road Accident").performClick()
        compose.onNodeWithText("Use Current Location").performSemanticsAction(SemanticsActions.OnClick)
        // The location tag appears once the fix has been read, so the form holds coordinates
        // before it is sent.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("emergency-location")).fetchSemanticsNodes().isNotEmpty() }
        field("Patient name").performTextInput("U Ba")
        // One press on +, and the server copy later shows a victim count of 2.
        compose.onNodeWithText("+").performSemanticsAction(SemanticsActions.OnClick)
        // A blank phone leaves the field empty, which is the case the refusal test needs.
        if (phone.isNotBlank()) field("Contact phone").performTextInput(phone)
        compose.onNodeWithText("Send Emergency Request").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Emergency Tracking")
    }

    @Test
    fun requestIsQueuedSentTrackedMappedAndCancelledWithAReason() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            send(phone = "09420000001")
            // Saved in the queue, which sends it (here on the return to the app: the test's WorkManager sees no
            // network for the constrained run); the server's copy carries what the member filled in.
            scenario.moveToState(Lifecycle.State.CREATED)
            // Moving to CREATED and back to RESUMED is the return to the app that sets off the
            // send.
            scenario.moveToState(Lifecycle.State.RESUMED)
            // single fails unless exactly one queued row targets the emergency endpoint.
            val row = runBlocking { RequestQueue(context).rows() }.single { it.endpoint == "/api/emergency/requests" }
            // Blocks until that row is SYNCED; its receipt's id is the server's request id, used
            // for every later check.
            val id = org.json.JSONObject(runBlocking { RequestQueue(context).await(row.clientRequestId, "SYNCED") }.receipt).getString("id")
            val sent = BackendServer.get().emergency.request(id)
            // details carries the chosen incident, the typed patient and the victim count from the
            // + press.
            assertEquals(listOf("Road Accident", "U Ba", 2), sent.getJSONObject("details").let { listOf(it.get("incidentType"), it.get("patientName"), it.get("victimCount")) })
            assertEquals(listOf(16.83, 96.14, "09420000001"), listOf(sent.getDouble("lat"), sent.getDouble("lng"), sent.getString("contactPhone")))

            compose.onNodeWithText("Refresh Status").performSemanticsAction(SemanticsActions.OnClick)
            waitFor(id)
            // A request nobody has taken yet shows as Pending.
            compose.onNodeWithText("Pending").assertExists()
            // The route map's page is drawn to the request's point, and Navigate opens directions there.
            scenario.onActivity { activity ->
                val page = shadowOf(webViews(activity.window.decorView).single()).lastLoadDataWithBaseURL
                // The map page is loaded from a string, and the request's point must appear in it
                // as target=[16.83,96.14].
                assertTrue(page.data.contains("target=[16.83,96.14]"))
            }
            compose.onNodeWithText("Navigate to Incident").performSemanticsAction(SemanticsActions.OnClick)
            // Navigate starts an ACTION_VIEW intent, read here from the activities the app has
            // started.
            val directions = shadowOf(context).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, directions.action)
            assertTrue(directions.data.toString().contains("destination=16.83,96.14"))

            // Cancelling asks for the reason (the shell's prompt) and the server cancels with it.
            compose.onNodeWithText("Cancel Emergency Request").performSemanticsAction(SemanticsActions.OnClick)
            // The prompt's text field appears only after the click, so it is waited for before
            // typing into it.
            compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("ပယ်ဖျက်ရသည့် အကြောင်းပြချက်")).fetchSemanticsNodes().isNotEmpty() }
            field("ပယ်ဖျက်ရသည့် အကြောင်းပြချက်").performTextInput("Taken by a neighbour")
            compose.onNodeWithText("ပယ်ဖျက်မည်").performClick()
            waitFor("Cancelled")
            // The backend keeps the typed reason under cancel_reason.
            assertEquals("Taken by a neighbour", BackendServer.get().emergency.request(id).getString("cancel_reason"))
        }
    }

    @Test
    fun requestWithoutAPhoneIsRefusedAndShownForReview() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            send(phone = "")
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            val row = runBlocking { RequestQueue(context).rows() }.single { it.endpoint == "/api/emergency/requests" }
            // With no phone the backend refuses the request, so the row ends FAILED instead of
            // SYNCED.
            runBlocking { RequestQueue(context).await(row.clientRequestId, "FAILED") }
            compose.onNodeWithText("Refresh Status").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("Needs review")
            // The server's refusal message is shown together with the review status.
            compose.onNodeWithText("A contact phone is required.").assertExists()
        }
    }
}
