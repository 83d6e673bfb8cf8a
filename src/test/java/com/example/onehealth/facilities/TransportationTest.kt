package com.example.onehealth.facilities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.startBackend
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Transport requests and trips, signed in, from the dashboard's Transportation key, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TransportationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun signIn() = runBlocking {
        AccountRepository(context).signIn(startBackend(), "register", "ride-" + BackendServer.randomHex(4), "secret1", "Ride Tester", "09123456789")
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        Unit
    }

    private lateinit var activity: MainActivity

    private fun openFromHome() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home-service-Transportation")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("home-service-Transportation")).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Back to the dashboard, and on to My requests. */
    private fun openMyRequests() {
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home-my-requests")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("home-my-requests")).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun type(label: String, text: String) = field(label).performTextInput(text)
    private fun tap(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
    private fun tapInDialog(label: String) = compose.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
    // The app's sends finish on the main looper, which compose's waits do not run by themselves; a step of the
    // compose clock lets the screen's timed polls run too.
    private fun waitFor(matcher: SemanticsMatcher, step: Duration = Duration.ZERO) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(step.toMillis())
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }
    private fun waitFor(text: String, step: Duration = Duration.ZERO) = waitFor(hasText(text, substring = true), step)

    /** The pickup location saved by hand (its address becomes the pickup), the trip's people and places, nearest provider. */
    private fun fillRequest() {
        type("Latitude", "16.7784")
        type("Longitude", "96.1597")
        type("Address", "No. 12, Bo Aung Kyaw Street")
        tap("Save location")
        waitFor("Saved on this device")
        type("Patient name", "Daw Mya Mya")
        type("Contact phone", "09 420 111 222")
        type("Destination / receiving facility", "Yangon General Hospital")
        tap("Choose nearest verified provider when syncing")
    }

    /** Chooses tomorrow at 09:30 in the date and time dialogs. */
    private fun pickTomorrowMorning() {
        tap("Choose pickup date & time")
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(9, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun scheduledRequestIsSubmittedAndShownInTheTripsWithItsStatus() {
        openFromHome()
        fillRequest()
        pickTomorrowMorning()
        tap("Submit transport request")
        waitFor("CR-000001")
        // The trip shows once the trips are read back: at once, or at the screen's next 15 s poll if the queue had
        // not sent it before the first read.
        waitFor("Daw Mya Mya", Duration.ofSeconds(1))
        compose.onAllNodesWithText("Searching").onLast().assertExists()
        compose.onAllNodesWithText("No. 12, Bo Aung Kyaw Street → Yangon General Hospital").onLast().assertExists()
        val row = runBlocking { RequestQueue(context).rows() }.single()
        assertEquals("SYNCED", row.status)
        val sent = JSONObject(row.payload).getJSONObject("transport")
        assertEquals("Scheduled", sent.getString("priority"))
        assertEquals(9, Calendar.getInstance().apply { timeInMillis = sent.getLong("scheduledAt") }.get(Calendar.HOUR_OF_DAY))
    }

    @Test
    fun savedDraftReopensInTheFormAndIsSubmittedUnderItsId() {
        openFromHome()
        fillRequest()
        tap("Priority")
        tap("Urgent")
        tap("Save on device")
        waitFor("Saved draft. It has not been submitted.")
        val draft = runBlocking { RequestQueue(context).rows() }.single()
        assertEquals("DRAFT", draft.status)

        // My requests opens the saved draft in the transportation form.
        openMyRequests()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Edit") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tap("Edit")
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("Daw Mya Mya")).fetchSemanticsNodes().isNotEmpty() }
        // Notes left blank come back blank, not holding the purpose that stood in for them.
        assertEquals("", field("Transfer notes / care instructions").fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        tap("Submit transport request")
        waitFor("CR-000001")
        val sent = runBlocking { RequestQueue(context).rows() }.single()
        assertEquals(draft.clientRequestId, sent.clientRequestId)
        assertEquals("SYNCED", sent.status)
    }

    @Test
    fun tripOpenedFromMyRequestsShowsItsProviderAndTheArrivalEstimateItsTeamGives() {
        BackendServer.get().facilities.addBranch("Metro Health", "Metro Ambulance", "Transportation", 16.78, 96.16, "Pansodan Road", "09 420 333 444")
        openFromHome()
        fillRequest()
        tap("Priority")
        tap("Urgent")
        tap("Find nearby transport")
        waitFor("Metro Ambulance")
        compose.onNode(hasText("Metro Ambulance", substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        tap("Submit transport request")
        waitFor("CR-000001")

        openMyRequests()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("View request")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("View request")).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Metro Ambulance")
        compose.onAllNodesWithText("Call provider").onLast().assertExists()
        // The provider's team sets out and reports where it is and when it will arrive.
        BackendServer.get().care.advance("CR-000001", "On the Way", 16.779, 96.158, 12)
        tap("Refresh trips")
        waitFor("Estimated pickup arrival (minutes)")
        compose.onAllNodesWithText("12").onLast().assertExists()
    }

    @Test
    fun tripIsCancelledWithTheReasonGiven() {
        openFromHome()
        fillRequest()
        tap("Priority")
        tap("Urgent")
        tap("Submit transport request")
        waitFor("CR-000001")
        // The trip, with its cancel button, shows once the trips are read back from the server: at once, or at the
        // screen's next 15 s poll if the queue had not sent it yet (the compose clock moves on meanwhile).
        waitFor(hasText("Cancel request") and hasClickAction(), Duration.ofSeconds(1))
        tap("Cancel request")
        tapInDialog("Cancel request")
        waitFor("ပယ်ဖျက်ရသည့် အကြောင်းပြချက်")
        compose.onNode(hasSetTextAction() and hasText("ပယ်ဖျက်ရသည့် အကြောင်းပြချက်")).performTextInput("Family is driving her")
        tapInDialog("ပယ်ဖျက်မည်")
        waitFor("Cancelled")
        val trip = JSONObject(runBlocking { ServiceRepository(context).request("CR-000001") }.toString())
        assertEquals("Family is driving her", trip.getString("cancelReason"))
        // The reason, copied into the blank note, shows once in the timeline.
        assertEquals("Family is driving her", trip.getJSONArray("timeline").getJSONObject(1).getString("note"))
        assertEquals(2, trip.getInt("version"))
    }

    @Test
    fun requestWithoutAPickupAddressIsRefusedAndNotSent() {
        openFromHome()
        fillRequest()
        tap("Priority")
        tap("Urgent")
        field("Pickup address").performTextClearance()
        tap("Submit transport request")
        waitFor("Enter the patient name, contact phone, pickup address and destination.")
        assertEquals(0, runBlocking { RequestQueue(context).rows() }.size)
    }
}
