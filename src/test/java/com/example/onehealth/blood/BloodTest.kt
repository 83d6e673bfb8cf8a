/*
 * Runs the Blood screens of MainActivity under Robolectric against a local backend: a guest's
 * donor registration queued and sent on sign-in, profile edits and weight units, availability, age
 * checks, blood requests with hospitals, a donor's acceptance checked by location, walk-in
 * donations and a donation certificate written as PDF. Setup marks onboarding done and sets a date
 * of birth thirty years back before each launch through ActivityScenario, and each scenario opened
 * is recorded so teardown closes it. Accounts, donor profiles and requests are often made through
 * AccountRepository, BloodRepository or RequestQueue, and the UI is then checked against them.
 * Waits pump the main looper on every poll. A shadow replaces PdfDocument by drawing pages to
 * bitmaps and writing a small PDF.
 */
package com.example.onehealth.blood

import android.content.Context
import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.isToggleable
import com.example.onehealth.await
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.sync.RequestQueue
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onLast
import com.example.onehealth.core.network.CareApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasTestTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.startBackend
import com.example.onehealth.ui.formatDate
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The blood jobs from the shell's "Blood" and "Request blood" keys, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BloodTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: String

    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun start() {
        server = startBackend()
        // Thirty years back, so adult age checks that read the stored date of birth pass; the
        // under-age test overwrites it.
        val born = Calendar.getInstance().apply { add(Calendar.YEAR, -30) }.timeInMillis
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).putLong("dob", born).commit()
    }

    /** The activities [openBlood] started and a test left open. */
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Closes the activities the test left open, and lets the rule apply what their screens wrote as they went.
     * Torn down after the test instead, a screen's text field wrote its state when nothing applied it any more: the
     * change stayed pending in the global snapshot, and the next test's rule never got idle (seen after
     * donorsChangedWeightIsKeptAfterRefresh, whose field had the focus).
     */
    @After
    fun closeOpenedActivities() {
        // Only scenarios not yet destroyed are closed, such as those opened without use.
        opened.filter { it.state != Lifecycle.State.DESTROYED }.forEach { it.close() }
        compose.waitForIdle()
    }

    private fun signIn(user: String, phone: String) =
        runBlocking { AccountRepository(context).signIn(server, "register", user, "secret12", "Daw $user", phone) }

    private fun text(value: String) = compose.onNodeWithText(value)

    /** Clicks through semantics, so that a node the small test screen shows only in part is clicked too. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    // The app's sends finish on the main looper, which compose's waits do not run by themselves.
    private fun waitUntil(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Fails the test if no matching node appears within 10 seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher) = waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(value: String) = waitFor(hasText(value))

    /** Opens the app on the Blood screen's tab, as a guest unless signed in before. */
    private fun openBlood(tab: String, guest: Boolean = false): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).also {
            // Recorded before any tap, so a step that fails still leaves the scenario for teardown
            // to close.
            opened += it
            compose.mainClock.advanceTimeBy(1_000)
            // Signed-in launches skip this, as they do not show the guest choice.
            if (guest) compose.onNodeWithText("Continue as guest").tap()
            // The home tile is found by its test tag, then the tab by its text.
            compose.onNodeWithTag("home-service-Blood").tap()
            text(tab).tap()
        }

    /** A guest fills the donor registration of group O+ and registers: it is queued. */
    private fun registerAsGuest() {
        text("Full name *").performTextInput("Daw Hla")
        text("Mobile number *").performTextInput("09421234567")
        choose("Blood group *", "O+")
        // Weight in kilograms.
        text("Weight *").performTextInput("60")
        text("I consent to share these details for blood matching").tap()
        text("Register as donor").tap()
        // A guest has no session, so the registration stays in the device's queue.
        waitFor("Saved on device / Pending Sync")
    }

    /** The account that the guest Daw Hla signs in to, made from another phone. */
    private fun registerHla() =
        runBlocking { CareApi.request(server, "/api/account/register", JSONObject().put("username", "hla").put("password", "secret12").put("phone", "09421234567")) }

    /** Signs in with the first screen's form, or the one a service opens. */
    private fun signInWithForm(user: String) {
        compose.onNode(hasSetTextAction() and hasText("Username")).performTextInput(user)
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("secret12")
        // The last "Sign in" is the form's submit button when another button carries the same
        // text.
        compose.onAllNodes(hasText("Sign in") and hasClickAction()).onLast().tap()
    }

    private fun choose(label: String, option: String) {
        // The picker opens from a node described as "Choose" followed by the field label.
        compose.onNodeWithContentDescription("Choose $label").tap()
        // A long list has a search field: the option typed there is the one the list shows, with no scrolling.
        val search = hasSetTextAction() and hasText("Search")
        if (compose.onAllNodes(search).fetchSemanticsNodes().isNotEmpty()) compose.onNode(search).performTextInput(option)
        // The search field holds the typed option too, so it is excluded from the click.
        compose.onNode(hasText(option) and hasClickAction() and !hasSetTextAction()).tap()
    }

    @Test
    fun donorRegistrationIsQueuedThenSyncedAndTheDashboardShowsGroupAndNextEligibleDate() {
        openBlood("Donor dashboard", guest = true)
        registerAsGuest()

        // Signing in from Blood sends what waits in the queue and comes back; the dashboard then shows the server's donor record.
        registerHla()
        text("Blood services").tap()
        // The first "Sign in" on the Blood services tab opens the sign-in form.
        compose.onAllNodes(hasText("Sign in") and hasClickAction())[0].tap()
        signInWithForm("hla")
        waitFor("Request blood")
        text("Donor dashboard").tap()
        waitFor("Eligible")
        text("O+").assertExists()
        // Today's date, as formatDate renders it, is shown on the dashboard.
        text(formatDate(System.currentTimeMillis())).assertExists()
        // No pending label remains, so the queued registration left the queue.
        compose.onAllNodes(hasText("Saved on device / Pending Sync")).assertCountEquals(0)
    }

    @Test
    fun guestsQueuedRegistrationIsSentWhenSigningInOnTheFirstScreen() {
        // use closes this scenario when the block ends; the registration stays queued on the
        // device.
        openBlood("Donor dashboard", guest = true).use {
            registerAsGuest()
        }
        registerHla()
        // Opened again, the app asks to sign in first (the guest choice is not kept).
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            compose.mainClock.advanceTimeBy(1_000)
            signInWithForm("hla")
            // The home tile appears only after the sign-in went through.
            waitFor(hasTestTag("home-service-Blood"))
            compose.onNodeWithTag("home-service-Blood").tap()
            text("Donor dashboard").tap()
            // "Eligible" shows the queued registration reached the server after sign-in on the
            // first screen.
            waitFor("Eligible")
        }
    }

    @Test
    fun donorRegisteredInPoundsSavesAnUnchangedEdit() {
        signIn("pyae", "09421234573")
        // Registered as 165 lb, as the registration form sends it: in kilograms, with the unit it was given in.
        val kg = donorWeightKg("165", "lb")
        val body = JSONObject().put("version", 0).put("bloodGroup", "O+").put("age", 30).put("weightKg", kg).put("weightUnit", "lb")
            .put("available", true).put("consent", true).put("profile", JSONObject().put("weight", kg).put("weightUnit", "lb"))
        // Signed in, so the save goes to the server at once.
        runBlocking { BloodRepository(context).saveProfile(body) }
        openBlood("Donor dashboard")
        waitFor("Edit profile")
        text("Edit profile").tap()
        // The stored kilograms are shown in pounds, the unit they were given in.
        compose.onNode(hasSetTextAction() and hasText("165")).assertExists()
        // An unchanged save must be accepted, so converting back to pounds and to kilograms again
        // must not alter or refuse the value.
        text("Save donor profile").tap()
        waitFor("Donor profile saved. Matching becomes active when availability and current location are ready.")
    }

    @Test
    fun donorsChangedWeightIsKeptAfterRefresh() {
        donor("ohn", "09421234574")
        openBlood("Donor dashboard")
        waitFor("Edit profile")
        text("Edit profile").tap()
        // 60 is the weight donor() saved.
        compose.onNode(hasSetTextAction() and hasText("60")).performTextReplacement("63")
        text("Save donor profile").tap()
        waitFor("Donor profile saved. Matching becomes active when availability and current location are ready.")
        // An unsaved edit shows until the refresh puts back the saved weight.
        text("Edit profile").tap()
        compose.onNode(hasSetTextAction() and hasText("63")).performTextReplacement("70")
        text("Refresh").tap()
        waitFor(hasSetTextAction() and hasText("63"))
    }

    /** Signs in and registers a donor of group O+ through the app's queue (sent at once, signed in). */
    private fun donor(user: String, phone: String) {
        signIn(user, phone)
        // version 0, weight 60 kg, available and consenting: enough for the dashboard to show a
        // donor who can pause.
        val body = JSONObject().put("version", 0).put("bloodGroup", "O+").put("age", 30).put("weightKg", 60).put("available", true).put("consent", true)
        runBlocking { BloodRepository(context).saveProfile(body) }
    }

    @Test
    fun donorPausesAvailabilityThenLeavesAndRejoins() {
        donor("mya", "09421234568")
        openBlood("Donor dashboard")
        waitFor("Pause availability")
        text("Pause availability").tap()
        waitFor("Donor availability paused. You will not receive new blood requests.")
        text("Not currently available").assertExists()
        text("Leave donor program").tap()
        // The confirming dialog's button, matched exactly by "Leave".
        compose.onNodeWithText("Leave").tap()
        waitFor("You have left the donor program. Your history is preserved.")
        text("Rejoin donor program").tap()
        waitFor("You rejoined the donor program.")
        // Rejoining restores the donor as available.
        text("Available to contact").assertExists()
    }

    @Test
    fun underAgeDonorsAreRefusedAndNothingIsSavedOrQueued() {
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit()
            .putLong("dob", Calendar.getInstance().apply { add(Calendar.YEAR, -17) }.timeInMillis).commit()
        openBlood("Blood services", guest = true)
        text("Age *").performTextInput("17")
        text("Save donor draft").tap()
        text("This donor-interest form is for adults aged 18 or older").assertExists()
        // The drafts key still reads its default, so the refused draft was not stored.
        assertEquals("[]", context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).getString("drafts", "[]"))
        // The full registration refuses a date of birth under 18 before anything is queued.
        text("Donor dashboard").tap()
        waitFor("Full name *")
        text("Full name *").performTextInput("Maung Maung")
        text("Register as donor").tap()
        text("Donors must be 18 or older.").assertExists()
        // Nothing waits in the queue for the donor.
        assertNull(runBlocking { RequestQueue(context).pendingDonor() })
    }

    /** Signs Daw Aye in and fills a blood request for O+ up to Yangon General Hospital, picked in Yangon. */
    private fun requestBloodAtYangonGeneralHospital() {
        // The hospital is added to the server's directory with code, region, township and
        // coordinates, so the hospital picker lists it.
        BackendServer.get().blood.addHospital("YGH-1", "Yangon General Hospital", "Yangon", "Lanmadaw", 16.7797, 96.1496)
        signIn("aye", "09421234569")
        openBlood("Blood services")
        text("Request blood").tap()
        text("Patient name *").performTextInput("Daw Aye")
        text("Contact phone *").performTextInput("09421234569")
        text("Next").tap()
        choose("Blood group *", "O+")
        text("Next").tap()
        choose("State / Region *", "Yangon")
        text("Choose hospital").tap()
        waitFor("Yangon General Hospital")
        // Clicks the list entry, not the title text with the same name.
        compose.onNode(hasText("Yangon General Hospital") and hasClickAction()).tap()
    }

    @Test
    fun bloodRequestWithAPickedHospitalIsTrackedAndCancelledWithAReason() {
        requestBloodAtYangonGeneralHospital()
        text("Review request").tap()
        text("Save request").tap()
        // onNode requires exactly one toggle on screen, and it must be on before the request can
        // be submitted.
        compose.onNode(isToggleable()).tap()
        text("Submit to administrator").tap()

        waitFor("Cancel request")
        text("Received").assertExists()
        text("Cancel request").tap()
        compose.onNodeWithText("Yes, cancel").tap()
        // The reason field is the only editable node once the cancel is confirmed.
        waitFor(hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextInput("A relative can donate")
        // The dialog's confirm button, matched by its own label.
        compose.onNodeWithText("ပယ်ဖျက်မည်").tap()
        waitFor("Cancelled")

        // Blood's "Request blood" then starts a new request.
        compose.onAllNodes(hasContentDescription("Back"))[0].tap()
        text("Request blood").tap()
        text("Patient name *").assertExists()
        // The new form holds none of the earlier request's details.
        compose.onAllNodes(hasText("Daw Aye")).assertCountEquals(0)
    }

    @Test
    fun changingTheRegionAfterPickingAHospitalAsksForAHospitalAgain() {
        requestBloodAtYangonGeneralHospital()
        // Changing the region drops the hospital picked for the old one.
        choose("State / Region *", "Mandalay")
        text("Review request").tap()

        text("Please complete the required details.").assertExists()
        // Review is refused, so the save step never shows.
        compose.onAllNodes(hasText("Save request")).assertCountEquals(0)
    }

    private fun at(lat: Double, lng: Double) = shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() },
    )

    @Test
    fun aSecondDonorSeesTheRequestNearbyAcceptsAndTheRequesterConfirms() {
        BackendServer.get().blood.addHospital("YGH-1", "Yangon General Hospital", "Yangon", "Lanmadaw", 16.7797, 96.1496)
        signIn("aye", "09421234569")
        val form = JSONObject().put("clientId", "blood-1").put("patient", "Daw Aye").put("bloodGroup", "O+").put("units", 1)
            .put("hospitalCode", "YGH-1").put("hospitalName", "Yangon General Hospital")
        // The request is queued and awaited until SYNCED, so the server holds it before the donor
        // looks.
        runBlocking { RequestQueue(context).run { customForm("blood-1", form); await("blood-1", "SYNCED") } }
        // The donor's sign-in replaces the requester's session on this device.
        donor("kyaw", "09421234570")
        // Nearby requests and the donation check read the device location.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openBlood("Nearby requests")
        waitFor("Accept")
        text("Accept").tap()
        waitFor("View Details")
        text("View Details").tap()
        waitFor("I have donated at the hospital")
        // The donation is only taken as reported from within 500 m of the hospital.
        at(16.80, 96.16)
        text("I have donated at the hospital").tap()
        waitFor("You must be within 500 m of the hospital.")
        compose.onNodeWithText("OK").tap()
        // About 22 m north and 11 m east of the hospital, roughly 25 m, inside 500 m.
        at(16.7799, 96.1497)
        text("I have donated at the hospital").tap()
        waitFor("Donation location verified within 500 m. Your completion has been sent to the requester for confirmation.")
        compose.onNodeWithText("OK").tap()

        // Back to the requester's account; login needs no name or phone.
        runBlocking { AccountRepository(context).signIn(server, "login", "aye", "secret12", "", "") }
        text("Blood requests").tap()
        waitFor("Track request")
        text("Track request").tap()
        waitFor("Confirm donation")
        text("Confirm donation").tap()
        compose.onNodeWithText("Confirm").tap()
        waitFor("Donation completed \u2014 donor and requester confirmed.")
        // Exactly two nodes show "Completed" once both sides confirmed.
        compose.onAllNodes(hasText("Completed")).assertCountEquals(2)
    }

    @Test
    fun walkInDonationIsRecordedInTheDonorsHistory() {
        donor("thu", "09421234571")
        openBlood("Walk-in donation")
        choose("State / Region *", "Yangon")
        // "Hospital not listed" brings up a field for typing the name.
        choose("Hospital / Blood Bank *", "Hospital not listed")
        text("Hospital / Blood Bank name *").performTextInput("Thingangyun Blood Bank")
        text("Save walk-in donation").tap()
        // The history line joins name, status and today's date with middle dots.
        waitFor("Thingangyun Blood Bank · Pending Verification · ${formatDate(System.currentTimeMillis())}")
    }

    @Test
    fun walkInDonationAtAHospitalOfTheServersDirectory() {
        BackendServer.get().blood.addHospital("YGH-1", "Yangon General Hospital", "Yangon", "Lanmadaw", 16.7797, 96.1496)
        donor("zaw", "09421234572")
        openBlood("Walk-in donation")
        choose("State / Region *", "Yangon")
        // A directory hospital needs no typed name.
        choose("Hospital / Blood Bank *", "Yangon General Hospital")
        text("Save walk-in donation").tap()
        waitFor("Yangon General Hospital · Pending Verification · ${formatDate(System.currentTimeMillis())}")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [ShadowPdfDocument::class])
    fun donationCertificateRendersToPdfAndIsShared() {
        // The certificate ID also names the PDF file checked below.
        val donation = JSONObject().put("id", "OFR-00001").put("requestId", "REC-000001").put("hospital_name", "Yangon General Hospital")
            .put("requester", "Daw Aye").put("created", System.currentTimeMillis()).put("status", "Completed").put("certificateId", "CERT-OFR-00001")
        // A local donor profile and history give the guest's Certificates tab a completed donation
        // without any server call.
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit()
            .putString("donor_profile", JSONObject().put("active", true).put("name", "Ko Ko").toString())
            .putString("donor_history_local", JSONArray().put(donation).toString()).commit()
        openBlood("Certificates", guest = true)
        text("Share").tap()
        val started = shadowOf(context as Application)
        var chooser: Intent? = null
        // Drains started activities on each poll until the chooser appears; generateSequence stops
        // at the first null.
        waitUntil { chooser = generateSequence { started.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; chooser != null }
        val share = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", share.type)
        // ISO-8859-1 maps every byte to one character, so the binary JPEG data reads without
        // decoding errors.
        val pdf = File(context.cacheDir, "photos/OneHealth-Donation-CERT-OFR-00001.pdf").readBytes().toString(Charsets.ISO_8859_1)
        // The header and a page size of 842 by 595 points, A4 in landscape, show the certificate
        // page was written.
        assertTrue(pdf.startsWith("%PDF") && "/MediaBox [0 0 842 595]" in pdf)
    }

    /**
     * The platform's PDF engine is native code that the test host lacks: each page is drawn on a bitmap
     * of the page's size and written as one JPEG image per page of a plain PDF.
     */
    @Implements(PdfDocument::class)
    class ShadowPdfDocument {
        /**
         * Pages in the order startPage was called, kept until writeTo.
         */
        private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()

        @Implementation
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
            // One pixel per PDF point, so the bitmap has the page's size.
            val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
            pages += info to bitmap
            val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            // allocateInstance from sun.misc.Unsafe creates a Page without running its
            // constructor; its fields are then set by reflection.
            val page = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, PdfDocument.Page::class.java) as PdfDocument.Page
            // The page's canvas draws on the bitmap, so whatever the app draws on the page lands
            // there.
            ReflectionHelpers.setField(page, "mCanvas", Canvas(bitmap))
            ReflectionHelpers.setField(page, "mPageInfo", info)
            return page
        }

        /**
         * Nothing to finish: the bitmap already holds the drawing.
         */
        @Implementation fun finishPage(page: PdfDocument.Page) = Unit

        @Implementation fun close() = Unit

        @Implementation
        fun writeTo(out: OutputStream) {
            val body = ByteArrayOutputStream()
            val offsets = mutableListOf<Int>()
            // Object numbers follow call order from 1; each offset adds 9 for the "%PDF-1.4\n"
            // header written ahead of the body.
            fun obj(text: String, stream: ByteArray? = null) {
                offsets += body.size() + 9
                body.write("${offsets.size} 0 obj\n$text\n".toByteArray())
                if (stream != null) body.write("stream\n".toByteArray() + stream + "\nendstream\n".toByteArray())
                body.write("endobj\n".toByteArray())
            }
            // Catalog is object 1 and Pages object 2; page i takes 3+3i, its content 4+3i and its
            // image 5+3i, so two pages are objects 3 and 6.
            val kids = pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }
            obj("<< /Type /Catalog /Pages 2 0 R >>")
            obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
            pages.forEachIndexed { i, (info, bitmap) ->
                val w = info.pageWidth
                val h = info.pageHeight
                // Quality 90; the /DCTDecode filter lets a reader take the JPEG bytes unchanged.
                val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                // The cm operator scales the unit image square to w by h points before Do paints
                // it.
                val draw = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
                obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${5 + 3 * i} 0 R >> >> /Contents ${4 + 3 * i} 0 R >>")
                obj("<< /Length ${draw.size} >>", draw)
                obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
            }
            // Where the xref table will start in the written file, again counting the 9-byte
            // header.
            val xref = body.size() + 9
            out.write("%PDF-1.4\n".toByteArray())
            out.write(body.toByteArray())
            // Entry 0 is the free-list head; every entry is exactly 20 bytes, a 10-digit offset
            // ending in space and newline. One page gives five objects, so "0 6" and /Size 6.
            out.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { String.format("%010d 00000 n \n", it) } +
                "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        }
    }
}
