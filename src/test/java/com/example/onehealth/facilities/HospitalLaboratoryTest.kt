/*
 * Exercises the Hospital & Clinic and Laboratory screens of MainActivity under Robolectric. Setup
 * starts the backend, sets the onboarding flag and registers and signs in a member through
 * AccountRepository. Each test seeds sessions, tests, laboratories or branches directly on the
 * backend's facilities object before openFromHome launches the activity and taps a home tile by
 * its test tag. The scenario stays in app so back() and the After hook can reach it, which means
 * every test must call openFromHome. Outcomes are read from visible texts, and document-picker
 * results are fed through the shadow activity.
 */
package com.example.onehealth.facilities

import android.content.Context
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.startBackend
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signed-in member on the Hospital & Clinic and Laboratory screens, from the home dashboard, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HospitalLaboratoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so BackendServer.get() is called again on each read instead of once when the test
     * object is built.
     */
    private val facilities get() = BackendServer.get().facilities

    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun signIn() {
        val server = startBackend()
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        // runBlocking makes sign-in finish before a test seeds data or launches the activity.
        runBlocking { AccountRepository(context).signIn(server, "register", "thida", "secret12", "Thida", "09421234567") }
    }

    /**
     * Assigned only by openFromHome; close reads it after every test.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    @After
    fun close() = app.close()

    private fun openFromHome(tile: String) {
        app = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        compose.mainClock.advanceTimeBy(1_000)
        // The tile is found by the tag home-service- followed by tile, so the argument is the
        // tag's suffix.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home-service-$tile")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("home-service-$tile").performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Matches substrings unless told otherwise. Callers pass false for prices, so that 8000 MMK
     * cannot be satisfied by a longer amount that merely contains it.
     */
    private fun waitFor(text: String, substring: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun bookAnAppointmentSeeItInMyAppointmentsAndCancelItWithAReason() {
        // Two sessions with different specialties and doctors, so choosing a specialty can be seen
        // removing the other doctor.
        facilities.addSession("Yangon General Hospital", "Cardiology", "Dr. Hla Hla", "2026-12-20", "09:00", 3, null)
        facilities.addSession("Yangon General Hospital", "Pediatrics", "Dr. Min Thu", "2026-12-21", "10:00", 2, null)
        openFromHome("Hospital & Clinic")
        click("Book Hospital / Clinic")
        waitFor("Dr. Min Thu")
        choose("Specialty", "Cardiology")
        // With the specialty chosen, the other session's doctor is no longer listed.
        compose.onNodeWithText("Dr. Min Thu").assertDoesNotExist()
        click("Dr. Hla Hla")
        field("Phone").performTextInput("09421234567")
        // The patient's name is required: the server refuses the booking without it.
        click("Confirm booking")
        waitFor("Patient name is required.")
        field("Patient name").performTextInput("Thida")
        click("Confirm booking")
        waitFor("Booking confirmed")
        click("My Appointments")
        waitFor("Cancel appointment")
        click("Cancel appointment")
        // The shell's prompt asks for the reason before the cancel is sent.
        waitFor("ပယ်ဖျက်မည်")
        // The reason field is found by its label text and filled before the button waited for
        // above is clicked.
        compose.onNode(hasSetTextAction() and hasText("ပယ်ဖျက်ရသည့် အကြောင်းပြချက်")).performTextInput("Feeling better")
        compose.onNodeWithText("ပယ်ဖျက်မည်").performClick()
        waitFor("Cancelled")
        // Both the confirmation and the appointment list show the cancelled booking with its reason.
        compose.onAllNodesWithText("Feeling better").assertCountEquals(2)
    }

    /**
     * Presses back through the activity's own dispatcher, on the activity's thread.
     */
    private fun back() = app.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    // Opens a Selection and picks an option from its list.
    private fun choose(label: String, option: String) {
        // onNodeWithText then needs the option text to match exactly one node once the list is
        // open.
        click(label)
        compose.onNodeWithText(option).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Fills the form shared by lab booking and home sample collection. It ticks the only
     * toggleable node (onNode fails if there are several), picks the laboratory and the slot, and
     * types the patient details.
     */
    private fun labForm(slot: String) {
        waitFor("Complete blood count")
        compose.onNode(isToggleable()).performClick()
        choose("Choose Laboratory", "City Lab")
        choose("Date & Time", slot)
        field("Patient name").performTextInput("Thida")
        field("Phone").performTextInput("09421234567")
    }

    @Test
    fun bookALabTestAndAHomeSampleThenUploadAResultAndReadItAgain() {
        facilities.addTest("Complete blood count", 8000)
        facilities.addLaboratory("City Lab", "Bahan, Yangon", 3000)
        // 86,400,000 ms is 24 hours, so the slot is the next day's date in yyyy-MM-dd form
        // followed by 08:00.
        val slot = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis() + 86_400_000L) + " 08:00"
        openFromHome("Laboratory")
        click("Lab Test / Package Booking")
        labForm(slot)
        click("Book lab test")
        // Exact match: a lab booking shows only the test's price of 8000.
        waitFor("8000 MMK", substring = false)
        back()

        click("Home Sample Collection")
        labForm(slot)
        // The home sample form also shows the laboratory's seeded fee of 3000.
        compose.onNodeWithText("3000 MMK").assertExists()
        // A home sample needs the address the collector goes to.
        click("Request home sample")
        waitFor("Your address is required for home sample collection.")
        field("Your Address").performTextInput("12 Inya Road, Kamayut")
        click("Request home sample")
        waitFor("Collection scheduled")
        // The total shown is the test's 8000 plus the laboratory's 3000, 11000.
        waitFor("11000 MMK", substring = false)
        back()

        click("My Lab Results")
        waitFor("No lab results yet.")
        // A two-line text report in the cache directory, handed back below as the picked document.
        val report = File(context.cacheDir, "cbc.txt").apply { writeText("Hemoglobin: 13.5 g/dL\nPlatelets: 250000 /uL") }
        click("Upload Result")
        // The document picker answers with the report.
        app.onActivity {
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(report)))
        }
        // The screen shows the report's two lines joined by a semicolon and a space.
        waitFor("Hemoglobin: 13.5 g/dL; Platelets: 250000 /uL")
        click("Read again with AI")
        waitFor("AI reprocessing completed.")
    }

    @Test
    fun findNearbyHospitalsClinicsAndPharmaciesForTheSavedLocation() {
        // The saved location the nearby search is expected to measure from; the branches are
        // placed near it or far from it.
        LocationRepository(context).save(16.80, 96.15, "Sule, Yangon")
        facilities.addBranch("Yangon General Hospital", "Main", "Hospital", 16.78, 96.15, "Bogyoke Road", "01256112")
        // The Clinic filter below is expected to keep this branch, the only one given type Clinic,
        // and drop the hospital.
        facilities.addBranch("Pun Hlaing", "Kamayut Clinic", "Hospital", 16.82, 96.13, "Kamayut", "").put("type", "Clinic")
        facilities.addBranch("Mandalay General Hospital", "Main", "Hospital", 21.98, 96.08, "Mandalay", "")
        facilities.addBranch("City Pharmacy", "Sule", "Pharmacy", 16.80, 96.15, "Sule", "")
        openFromHome("Hospital & Clinic")
        click("Find Nearby Hospital / Clinic")
        waitFor("Yangon General Hospital · Main")
        compose.onNodeWithText("Pun Hlaing · Kamayut Clinic").assertExists()
        // Farther than the stand-in's nearby radius, or another service.
        compose.onNodeWithText("Mandalay General Hospital · Main").assertDoesNotExist()
        compose.onNodeWithText("City Pharmacy · Sule").assertDoesNotExist()
        click("Clinic")
        compose.onNodeWithText("Yangon General Hospital · Main").assertDoesNotExist()
        compose.onNodeWithText("Pun Hlaing · Kamayut Clinic").assertExists()

        back()
        click("Find Nearest Pharmacy / Medical Shop")
        // The first tap opens the pharmacy screen and the second runs its search.
        click("Find nearby pharmacy")
        waitFor("City Pharmacy · Sule")
        compose.onNodeWithText("Yangon General Hospital · Main").assertDoesNotExist()
    }
}
