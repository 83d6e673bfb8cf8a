/*
 * End-to-end Robolectric tests of the profile inside MainActivity, talking to the backend started
 * by startBackend. Before each test an account is registered and signed in and onboarding is
 * marked done, so the shell opens on the dashboard, and openProfile reaches the profile from
 * there. Tests drive the UI through semantics actions and wait for text with waitFor. They check
 * three stores: the local MembershipStore preferences, the backend preferences holding token and
 * member id, and the server's own profile read back through CareApi with that token.
 */
package com.example.onehealth.profile

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.LocationTest
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.startBackend
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The profile as the shell opens it for a signed-in member, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Local preferences the profile writes; start also sets the onboarding flag here so the shell
     * skips onboarding.
     */
    private val local = MembershipStore.local(context)

    @get:Rule
    val compose = mainThreadComposeRule()

    /**
     * Base address of this test's backend, set in start and passed to every CareApi call.
     */
    private lateinit var server: String
    /**
     * Set by openProfile or by a test that builds MainActivity itself, and read by pick, which
     * throws if no activity was built yet.
     */
    private lateinit var activity: Activity

    @Before
    fun start() {
        server = startBackend()
        // commit, not apply, so the flag is on disk before MainActivity is built.
        local.edit().putBoolean("onboarding_complete", true).commit()
        // Registers the account and stores its session; the same username and password are used
        // later to sign in again and to change the password.
        runBlocking { AccountRepository(context).signIn(server, "register", "myamya", "secret12", "Mya Mya", "09123456789") }
    }

    /** Starts the app signed in and opens the profile from the dashboard's account button. */
    private fun openProfile() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Advances the rule's clock by one second before waiting for the signed-in name.
        compose.mainClock.advanceTimeBy(1_000)
        waitFor("Mya Mya")
        // The member's name on the dashboard is the account button that opens the profile.
        tap("Mya Mya")
        waitFor("OneHealth Member Card")
    }

    /**
     * Matches an editable field by its label text; the label must pick out exactly one field or
     * onNode throws.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun tap(label: String) =
        compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
    private fun waitFor(text: String): SemanticsNodeInteraction {
        // Polls for up to 30 seconds for any node containing the text, then returns the last such
        // node; if the text never appears, waitUntil throws.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring = true).onLast()
    }
    /**
     * Session token stored at sign-in, or empty if there is none.
     */
    private fun token() = MembershipStore.backend(context).getString("token", "").orEmpty()
    /**
     * Reads the server's copy of the profile; the reply carries the version and the profile
     * object.
     */
    private fun serverProfile() = runBlocking { CareApi.request(server, "/api/device/profile", token = token()) }
    /** Another device's edit of the requester's patient name, made on the server. */
    private fun editOnServer(patient: String) = runBlocking {
        // Sends the server's current version, so the server accepts the write and the app's own
        // stored version falls behind it.
        CareApi.request(server, "/api/device/profile", JSONObject().put("version", serverProfile().getInt("version"))
            .put("requester", JSONObject().put("patient", patient)), token())
    }

    /** Answers the picker the app opened last with a picture whose bytes are given. */
    private fun pick(bytes: ByteArray) {
        val uri = Uri.parse("content://test.pictures/picked")
        // The picked content URI yields the given bytes through the app's content resolver.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        // The last activity started for a result is the picker; its intent is answered with
        // RESULT_OK and the URI as data.
        val opened = shadowOf(activity).peekNextStartedActivityForResult().intent
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun profileShowsTheSignedInMembersCards() {
        openProfile()
        // Member id stored at sign-in; the card must show it.
        val member = MembershipStore.backend(context).getString("member", "")!!
        waitFor(member)
        waitFor("OH-000001")
        // Name and phone of the eight personal details are filled.
        waitFor("Profile 25% complete")
        // The settings' Accessibility button opens the accessibility screen.
        tap("Accessibility")
        // Text that only the accessibility screen shows.
        waitFor("မျက်မမြင်နှင့် အမြင်အားနည်းသူများအတွက်")
    }

    @Test
    fun aGuestSignsInFromTheProfile() {
        // Drops the session made in start, so the app opens at sign-in while the account still
        // exists on the server.
        AccountRepository(context).clearSession()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.mainClock.advanceTimeBy(1_000)
        waitFor("Continue as guest")
        tap("Continue as guest")
        // The dashboard's search leads to the profile.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Prof")
        tap("Profile")
        waitFor("Account connection pending")
        // Signs in again with the account registered in start.
        field("Username").performTextReplacement("myamya")
        field("Password (at least 6 characters)").performTextReplacement("secret12")
        tap("Sign In")
        // Not its "Account connected": under the compose test's coroutine context the sign-in's request-queue
        // step (withContext(Dispatchers.IO)) runs on the main thread, where Room refuses it.
        waitFor("OH-000001")
        waitFor("Connected")
        // The member details and the ID card scan now take the session.
        compose.onAllNodesWithText("Sign in before scanning an ID card.").assertCountEquals(0)
        assertTrue(AccountRepository(context).isSignedIn())
    }

    @Test
    fun requesterDetailsSaveSyncResolveAStaleVersionAndPullServerChanges() {
        openProfile()
        // Swipes the card row to reach the card carrying the blood-request edit button.
        compose.onNodeWithTag("member-cards").performTouchInput { swipeLeft() }
        waitFor("Edit Blood Request")
        tap("Edit Blood Request")
        field("Patient / Requester Name").performTextReplacement("Daw Hla")
        tap("Save")
        waitFor("Saved and synced to your account")
        // Checked both in the local requester store and on the server, so the save was synced and
        // not only kept on the phone.
        assertEquals("Daw Hla", MembershipStore.requester(context).getString("patient"))
        assertEquals("Daw Hla", serverProfile().getJSONObject("profile").getJSONObject("requester").getString("patient"))

        // Another device saves first: this phone's version is stale, the server answers 409, and syncNow
        // takes the server's version and sends this phone's details again.
        editOnServer("U Maung")
        tap("Edit Blood Request")
        field("Patient / Requester Name").performTextReplacement("Daw Hla Hla")
        tap("Save")
        waitFor("Saved and synced to your account")
        val synced = serverProfile()
        assertEquals("Daw Hla Hla", synced.getJSONObject("profile").getJSONObject("requester").getString("patient"))
        // The phone keeps the server version it ended at, so its next save is not stale.
        assertEquals(synced.getInt("version"), MembershipStore.backend(context).getInt("memberVersion", 0))

        // A change made on the server comes down with "Download from cloud", and with "Load from cloud".
        editOnServer("Ko Ko")
        tap("Download from cloud")
        waitFor("Member details synced")
        waitFor("Ko Ko")
        editOnServer("Ko Ko Lay")
        tap("Load from cloud")
        waitFor("Ko Ko Lay")
    }

    @Test
    fun photoIsCroppedSavedAndUploaded() {
        openProfile()
        tap("Gallery / Photos")
        // A plain 300 x 200 PNG: a centred square crop removes 50 pixels from each side, leaving
        // 200 x 200.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }
        pick(png.toByteArray())
        waitFor("Crop / Preview")
        tap("Save photo")
        waitFor("Photo saved and synced to your account")
        // The photo as kept locally, compared below with the member's photo file and with the
        // upload.
        val saved = localProfilePhotoFile(context).readBytes()
        // The 300 x 200 picture is cropped to its centred square.
        ImageIO.read(saved.inputStream()).let { assertEquals(200 to 200, it.width to it.height) }
        val member = MembershipStore.backend(context).getString("member", "")!!
        // The copy kept under the member id must hold the same bytes.
        assertTrue(photoFile(context, member).readBytes().contentEquals(saved))
        val uploaded = runBlocking { CareApi.request(server, "/api/device/profile/photo", token = token()) }.getString("image")
        // The server returns the image as Base64; decoded, it must equal the local file byte for
        // byte.
        assertTrue(java.util.Base64.getDecoder().decode(uploaded).contentEquals(saved))
    }

    @Test
    fun idCardScanFillsOnlyTheMissingFields() {
        openProfile()
        // An earlier save: its feedback stays the same after the card is applied.
        tap("Edit Personal Details")
        tap("Save")
        waitFor("Profile saved and synced")
        // The consent box is the screen's first toggle.
        compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        tap("Upload Photo")
        // The card's text as the image file carries it: a JPEG comment, after its two length bytes (0, 'd').
        val card = "Name: Aung Aung\nFather's name: U Ba\nDate of birth: 01/05/1990\nBlood group: B\nNRC: 12/ABC(N)123456\n".toByteArray()
        pick(byteArrayOf(-1, -40, -1, -2, 0, (card.size + 2).toByte()) + card + byteArrayOf(-1, -39))
        // The scanned name appears in the preview before anything is applied.
        waitFor("Aung Aung")
        tap("Apply to Profile")
        waitFor("Scanned details applied to your profile.")
        // Personal Details show the applied fields at once.
        waitFor("U Ba")
        waitFor("12/ABC(N)123456")
        // The name was already filled, so the card's name is not applied; only the blank fields
        // take the card's values.
        assertEquals("Mya Mya", local.getString("name", ""))
        assertEquals("U Ba", local.getString("father_name", ""))
        assertEquals("12/ABC(N)123456", local.getString("identity_number", ""))
        // Date of birth is stored as the long value parseDob gives for the card's date.
        assertEquals(parseDob("1990-05-01"), local.getLong("dob", 0L))
        // A blood group without Rh is not applied.
        assertEquals("", local.getString("blood_group", ""))
    }

    /**
     * The KamayutGeocoder shadow answers the geocoder, which is why the township comes out as
     * Kamayut.
     */
    @Test
    @Config(shadows = [LocationTest.KamayutGeocoder::class])
    fun updateCurrentLocationTakesTheDevicesPosition() {
        // Grants fine location and feeds the location manager one fix carrying the current
        // wall-clock and elapsed times.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 16.83; longitude = 96.14; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        openProfile()
        tap("Update Current Location")
        waitFor("Current location updated.")
        // The township is written both to the profile's location and to LocationRepository.
        assertEquals("Kamayut", local.getString("location", ""))
        assertEquals("Kamayut", LocationRepository(context).saved()?.township)
    }

    @Test
    fun changePasswordAndAWrongCurrentPasswordIsRefused() {
        openProfile()
        tap("Change Password")
        // Only the current password is wrong; the new and confirm fields match.
        field("Current password").performTextReplacement("wrongpass")
        field("New password").performTextReplacement("newsecret1")
        field("Confirm new password").performTextReplacement("newsecret1")
        // The last node with this label is the form's submit button.
        tap("Change Password")
        waitFor("Current password is incorrect.")
        // Only the current password is corrected; the new and confirm fields keep their text.
        field("Current password").performTextReplacement("secret12")
        tap("Change Password")
        waitFor("Password changed successfully.")
        val login = JSONObject().put("username", "myamya").put("password", "newsecret1")
        // A login with the new password must return a token, which shows the server itself changed
        // the password.
        assertTrue(runBlocking { CareApi.request(server, "/api/account/login", login) }.has("token"))
    }

    @Test
    fun signOutClearsTheSessionAndReturnsToSignIn() {
        openProfile()
        tap("Logout from OneHealth")
        waitFor("Logout from OneHealth?")
        // The last node with the label is now the confirm dialog's button.
        tap("Logout from OneHealth")
        // Text shown on the sign-in screen.
        waitFor("Welcome back")
        assertFalse(AccountRepository(context).isSignedIn())
    }

    @Test
    fun smartContactCardShowsTheFieldsChosenVisible() {
        // The member's blood group, as the app takes it from the server's profile on start.
        val profile = serverProfile()
        runBlocking {
            // put edits the identity object read from the reply, and the whole object is sent
            // back, so only the blood field changes.
            CareApi.request(server, "/api/device/profile", JSONObject().put("version", profile.getInt("version"))
                .put("identity", profile.getJSONObject("profile").getJSONObject("identity").put("blood", "O+")), token())
        }
        // The activity is not kept here because this test answers no picker.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.mainClock.advanceTimeBy(1_000)
        waitFor("Mya Mya")
        compose.onNodeWithContentDescription("Smart Contact Card").performSemanticsAction(SemanticsActions.OnClick)
        // Matches only nodes inside the card, so the same text typed into the form fields does not
        // count.
        val onCard = hasAnyAncestor(hasTestTag("smart-contact-card"))
        fun shown(text: String) = compose.onAllNodes(hasText(text) and onCard).fetchSemanticsNodes().isNotEmpty()
        compose.waitUntil(5_000) { shown("Mya Mya") }
        field("Organization").performTextReplacement("Yangon General Hospital")
        field("Allergies").performTextReplacement("Penicillin")
        // Turns on the blood group on the card.
        compose.onNodeWithTag("show-bloodGroup").performSemanticsAction(SemanticsActions.OnClick)
        // The organization shows without a toggle, while the blood group shows only once toggled.
        compose.waitUntil(5_000) { shown("Yangon General Hospital") && shown("O+") }
        // Allergies stay hidden until chosen.
        assertFalse(shown("Penicillin"))
        compose.onNodeWithTag("show-allergies").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(5_000) { shown("Penicillin") }
    }
}
