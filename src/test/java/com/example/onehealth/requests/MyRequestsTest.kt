/*
 * Robolectric tests of My Requests as MainActivity shows it: drafts kept in local preferences,
 * forms in the RequestQueue, and feedback for completed services. The top-level helpers let other
 * tests in the package sign in a fresh member on a new backend and open the screen from the
 * dashboard. Each test seeds its state before the activity starts, as a draft under "drafts" in
 * onehealth_local, a queued row, or a completed service on the backend. It then drives the screen
 * and checks both the UI and the store behind it. Where the screen polls the queue, the waits idle
 * the main looper and step the rule's clock.
 */
package com.example.onehealth.requests

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.example.onehealth.MainActivity
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.await
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.startBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A new stand-in and a member signed in on it, past onboarding; returns the member id. */
internal fun signedInMember(context: Context): String = runBlocking {
    // Each call starts its own backend, so no server state carries over between tests.
    val server = startBackend()
    // Marks onboarding done before any activity starts; commit writes it at once.
    context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
    // The random suffix keeps the username new on every call.
    AccountRepository(context).signIn(server, "register", "member-" + BackendServer.randomHex(4), "secret12", "Khin Khin", "09421234567")
    // Each test sends what it means to send.
    WorkManager.getInstance(context).cancelAllWork().result.get()
    // Member id the sign-in stored in the secure backend preferences, or empty if there is none.
    SecureBackendPreferences.get(context).getString("member", "").orEmpty()
}

/** Starts MainActivity and opens My Requests from the dashboard. */
internal fun ComposeTestRule.openMyRequests(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also {
        // Advances the rule's clock by one second before waiting for the dashboard.
        mainClock.advanceTimeBy(1_000)
        // Waits up to 10 seconds for the dashboard's My Requests tile.
        waitUntil(10_000) { onAllNodes(hasTestTag("home-my-requests")).fetchSemanticsNodes().isNotEmpty() }
        // Clicked by semantics action, so the tile does not have to be on screen.
        onNodeWithTag("home-my-requests").performSemanticsAction(SemanticsActions.OnClick)
    }

/**
 * Matches exact text unless substring is true, and throws after 10 seconds without a match.
 */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

@RunWith(RobolectricTestRunner::class)
class MyRequestsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Member id from signedInMember, used to seed feedback on the backend.
     */
    private lateinit var member: String

    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun start() {
        member = signedInMember(context)
    }

    @Test
    fun savedDraftShowsSyncsAndShowsItsProgress() {
        // Saved under the blood request form's names.
        val draft = JSONObject().put("clientId", "draft-1").put("patient", "Daw Mya").put("bloodGroup", "O+").put("units", "2").put("hospitalName", "Yangon General Hospital")
        // Stored before the activity starts, so the shell finds the draft on launch.
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putString("drafts", JSONArray().put(draft).toString()).commit()

        // use closes the scenario when the block ends, even if a check fails.
        compose.openMyRequests().use {
            compose.onNodeWithText("Daw Mya").assertExists()
            // MainActivity has put the draft in the queue, from where it is sent.
            compose.waitForText("Retry sync")
            compose.onNodeWithText("Draft saved on this device").assertExists()
            compose.onNodeWithText("View saved details").performClick()
            // The details line starts with the blood group and a separator.
            compose.waitForText("O+ • ", substring = true)
            compose.onNodeWithText("Yangon General Hospital").assertExists()
            // The submit panel beside the details sends it once the member consents.
            compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Submit to administrator").performSemanticsAction(SemanticsActions.OnClick)
            // The panel polls the queue every 1.5 s of the rule's clock.
            compose.waitUntil(10_000) {
                // Each check idles the main looper and moves the clock 500 ms, so three checks
                // span one 1.5 s poll.
                shadowOf(Looper.getMainLooper()).idle()
                compose.mainClock.advanceTimeBy(500)
                compose.onAllNodesWithText("Request Submission Success").fetchSemanticsNodes().isNotEmpty()
            }
            // The server's receipt: its reference, kept with the draft in the shell's list.
            val reference = compose.onAllNodesWithText("REC-", substring = true).fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text
            // The draft list is stored as JSON text, so the reference is looked for in the raw
            // string.
            compose.waitUntil(10_000) { context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).getString("drafts", "").orEmpty().contains(reference) }
        }
    }

    @Test
    fun failedRequestCanBeRetriedAndDeleted() {
        // scheduleWork does nothing, so no background work sends the row; only submit and the
        // screen's retry do.
        val queue = RequestQueue(context, scheduleWork = {})
        // With consent false the server refuses the form, which gives the message the screen shows
        // below.
        val body = JSONObject().put("type", "requester").put("consent", false).put("payload", JSONObject().put("patient", "Daw Hla"))
        runBlocking { queue.submit("Blood Request", "/api/device/records", body, "form-f") }

        compose.openMyRequests().use {
            compose.waitForText("Consent is required to send this form.")
            compose.onNodeWithText("Needs attention").assertExists()
            compose.onNodeWithText("Retry sync").performClick()
            compose.waitForText("Request is still saved on this phone and will retry.")
            // await waits for form-f to be FAILED; the two attempts are the one from submit and
            // the one from the retry.
            assertEquals(2, runBlocking { queue.await("form-f", "FAILED") }.attempts)
            compose.onNodeWithText("Delete").performClick()
            // A poll of the queue that read the row before the delete may show it again until the next poll.
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.mainClock.advanceTimeBy(500)
                compose.onAllNodesWithText("Needs attention").fetchSemanticsNodes().isEmpty()
            }
            // The row is gone from the queue itself, not just hidden from the screen.
            assertNull(runBlocking { queue.get("form-f") })
        }
    }

    @Test
    fun failedDraftDeletedHereIsGoneFromRequestBlood() {
        // The draft shares its clientId with the queue row submitted below, which ties the row's
        // deletion to the draft.
        val draft = JSONObject().put("clientId", "form-d").put("patient", "Daw Hla").put("bloodGroup", "A+")
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putString("drafts", JSONArray().put(draft).toString()).commit()

        compose.openMyRequests().use {
            compose.waitForText("Edit")
            compose.onNodeWithText("Edit").performClick()
            compose.waitForText("Review")
            compose.onNodeWithContentDescription("Back").performClick()
            // The draft is sent without consent and refused: its row fails.
            val body = JSONObject().put("type", "requester").put("consent", false).put("payload", draft)
            // Same form-d id as the draft, so the failing row belongs to that draft.
            runBlocking { RequestQueue(context, scheduleWork = {}).submit("Blood Request", "/api/device/records", body, "form-d") }
            compose.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.mainClock.advanceTimeBy(500)
                compose.onAllNodesWithText("Needs attention").fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Delete").performClick()
            // Once the patient name is gone, neither the row nor the draft is listed.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Daw Hla").fetchSemanticsNodes().isEmpty() }

            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithTag("home-service-Blood").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Blood services").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Request blood").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("Patient name *")
            // The blood request form, opened afresh, must not be filled from the deleted draft.
            compose.onAllNodesWithText("Daw Hla").assertCountEquals(0)
        }
    }

    @Test
    fun dashboardsSeeAllAndServiceTilesShowTheDashboardsOwnServiceList() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.mainClock.advanceTimeBy(1_000)
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home-my-requests")).fetchSemanticsNodes().isNotEmpty() }
            // See All on the dashboard opens the list of dashboards.
            compose.onNodeWithText("See All").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Health checkup").performSemanticsAction(SemanticsActions.OnClick)
            // The chosen dashboard shows its own service tiles, with Blood among them.
            compose.onNodeWithTag("home-service-Blood").assertExists()
        }
    }

    @Test
    fun feedbackForACompletedServiceIsSentWithARatingOfOneToFive() {
        // Seeds a completed service for this member on the backend, so it waits for feedback.
        BackendServer.get().feedback.completed(member, "care", "CR-0007", "Transportation")

        compose.openMyRequests().use {
            // Opens the feedback tab by its label.
            compose.onNodeWithText("ဝန်ဆောင်မှုရှေ့ဆက်ဆောင်ရွက်ချက်").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("Transportation · CR-0007")
            compose.onNodeWithText("Transportation · CR-0007").performClick()
            // No star chosen is a rating of 0: it can't be sent.
            compose.onNodeWithText("ပေးပို့မည် / Submit").assertIsNotEnabled()
            // The fourth empty star, index 3, gives a rating of 4.
            compose.onAllNodesWithText("☆")[3].performClick()
            compose.onNodeWithText("ပေးပို့မည် / Submit").performClick()
            compose.waitForText("Feedback submitted.", substring = true)
            // The server stored the rating, and the list row then shows it as ★4.
            assertEquals(4, BackendServer.get().feedback.feedback("care", "CR-0007")!!.getInt("rating"))
            compose.onNodeWithText("Transportation · CR-0007 · ★4").assertExists()
        }
    }
}
