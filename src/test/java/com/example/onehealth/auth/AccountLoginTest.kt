/*
 * Drives the app's sign-in screen through Compose semantics on a Robolectric-hosted MainActivity,
 * with a local backend started and onboarding marked done before each test. Small finders pick
 * editable fields by label and clickable nodes by text, taking the last match when several share a
 * label. Accounts and extra devices are set up directly through CareApi, while registration,
 * sign-in, device removal, Google sign-in by a returned link and password recovery run through the
 * UI. Most tests end by waiting for the home screen, and the rest check for the server's error
 * text instead.
 */
package com.example.onehealth.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.profile.MembershipStore
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.startBackend
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The sign-in screen as the shell shows it after onboarding, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountLoginTest {
    /**
     * The application context, whose shared preferences are the stores the tests seed and then
     * read back.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The activity is built separately in start, so this rule is used to find nodes, act on them
     * and advance the main clock.
     */
    @get:Rule
    val compose = mainThreadComposeRule()

    /**
     * Base URL of the backend, used for direct CareApi calls and to check the Google authorize
     * link.
     */
    private lateinit var server: String
    /**
     * Kept so tests can recreate the activity, hand it new intents and read the intents it
     * started.
     */
    private lateinit var app: ActivityController<MainActivity>

    @Before
    fun start() {
        server = startBackend()
        // commit writes synchronously, so the flag is already stored when setup creates
        // MainActivity and the shell opens past onboarding.
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Advances the composition clock by a second so time-based startup work on the first
        // screen runs before any lookup.
        compose.mainClock.advanceTimeBy(1_000)
    }

    /**
     * hasText also matches a field's label, so "Password" finds the empty password field by its
     * label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * onLast resolves labels used twice: in registration, the first "Create account" switches
     * forms and the second, on the new form, submits it.
     */
    private fun button(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onLast()
    /**
     * A semantics click reaches nodes the small test screen shows only partly, where a touch might
     * miss.
     */
    private fun tap(label: String) = button(label).performSemanticsAction(SemanticsActions.OnClick)
    private fun waitFor(text: String): SemanticsNodeInteraction {
        // Substring matching lets a wait find a message embedded in longer text; after 30 seconds
        // with no match, waitUntil fails the test.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring = true).onLast()
    }
    /**
     * The home screen counts as reached once a node tagged home-current-location exists.
     */
    private fun home() = compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("home-current-location")).fetchSemanticsNodes().isNotEmpty() }
    private fun signIn(username: String, password: String) {
        // Replacement, not input, so a second sign-in overwrites what the first one typed.
        field("Username").performTextReplacement(username)
        field("Password").performTextReplacement(password)
        tap("Sign in")
    }
    /**
     * token defaults to empty, which the register and login calls here use.
     */
    private fun api(path: String, body: JSONObject, token: String = "") = runBlocking { CareApi.request(server, path, body, token) }
    private fun account(username: String, password: String) =
        api("/api/account/register", JSONObject().put("username", username).put("password", password).put("deviceName", "Phone A"))

    /** Creates the account ayeaye and fills the registration steps up to the city and region. */
    private fun registerUpToTheRegion() {
        tap("Create account")
        field("Pet name or owner name").performTextInput("Aye Aye")
        field("Phone number").performTextInput("09 123 4567")
        field("Username").performTextInput("ayeaye")
        field("Password").performTextInput("secret12")
        tap("Create account")
        // The registration steps come first; "Got it" waits for city, region and consent, then creates the account.
        waitFor("Full name")
        // Leaves the "Full name" step; the next step has the city and region fields.
        tap("Next")
        field("City").performTextInput("Yangon")
        field("Region").performTextInput("Yangon Region")
    }

    @Test
    fun createAccountThenSignIn() {
        registerUpToTheRegion()
        tap("Next")
        waitFor("Phone verification pending")
        // With the consent toggle still off, "Got it" stays disabled.
        button("Got it").assertIsNotEnabled()
        // Goes back through "Change phone number" so the toggle can be switched on and the step
        // passed again.
        tap("Change phone number")
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        tap("Next")
        tap("Got it")
        home()
        // The region typed during registration reached the local membership store.
        assertEquals("Yangon Region", MembershipStore.local(context).getString("region", ""))

        // Ending the session from the repository makes the running shell fall back to its sign-in
        // screen.
        AccountRepository(context).clearSession()
        waitFor("Welcome back")
        signIn("ayeaye", "secret12")
        home()
    }

    @Test
    fun registrationDetailsSurviveTurningThePhone() {
        registerUpToTheRegion()
        // This time the toggle is on before "Next", so "Got it" can be checked straight after
        // recreation.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        tap("Next")
        waitFor("Phone verification pending")
        // Recreating the activity keeps the step and the city, region and consent entered for it.
        app.recreate()
        waitFor("Phone verification pending")
        // Still enabled after recreation, so the consent survived.
        button("Got it").assertIsEnabled()
        tap("Got it")
        home()
        assertEquals("Yangon Region", MembershipStore.local(context).getString("region", ""))
    }

    @Test
    fun refusesShortCredentialsAndShowsServerError() {
        account("maung", "secret12")
        // Empty fields keep "Sign in" disabled.
        button("Sign in").assertIsNotEnabled()
        // A two-letter username with a valid password is still refused.
        field("Username").performTextInput("ma")
        field("Password").performTextInput("secret12")
        button("Sign in").assertIsNotEnabled()
        field("Username").performTextReplacement("maung")
        // "short" has 5 characters, and with it the button stays disabled even though the username
        // is fine.
        field("Password").performTextReplacement("short")
        button("Sign in").assertIsNotEnabled()

        // "wrongpass" is long enough to enable the button, so the refusal comes from the server.
        signIn("maung", "wrongpass")
        waitFor("Wrong username or password.")
        assertTrue(!AccountRepository(context).isSignedIn())
    }

    @Test
    fun thirdDeviceIsRefusedUntilOneIsRemoved() {
        account("kyaw", "secret12")
        // With the registration as "Phone A" and this login as "Phone B", the app's own sign-in is
        // the account's third device.
        api("/api/account/login", JSONObject().put("username", "kyaw").put("password", "secret12").put("deviceName", "Phone B"))

        signIn("kyaw", "secret12")
        // The refusal's own text gives way to the device manager's button.
        waitFor("Manage signed-in devices")
        tap("Manage signed-in devices")
        waitFor("Phone A")
        compose.onNodeWithText("Device limit reached").assertExists()
        compose.onNodeWithText("Phone B").assertExists()
        // Takes the first clickable node inside the dialog other than Close, which removes one of
        // the listed devices.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and !hasText("Close"))[0]
            .performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Device removed. You can sign in on this phone now.")

        // The credentials are still in the fields, so the same sign-in now succeeds in the freed
        // place.
        button("Sign in").assertIsEnabled()
        tap("Sign in")
        home()
    }

    @Test
    fun deviceManagerAsksForTheCredentialsWhenThePasswordIsTooShort() {
        account("kyaw", "secret12")
        api("/api/account/login", JSONObject().put("username", "kyaw").put("password", "secret12").put("deviceName", "Phone B"))

        signIn("kyaw", "secret12")
        waitFor("Manage signed-in devices")
        // "abc" is too short, and the device manager needs valid credentials to list the devices.
        field("Password").performTextReplacement("abc")
        tap("Manage signed-in devices")
        waitFor("Enter your username and password first.")
    }

    @Test
    fun googleSignInOpensTheProviderAndItsLinkSignsIn() {
        // Waits by exact text here, without taking the last match.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Continue with Google").fetchSemanticsNodes().isNotEmpty() }
        tap("Continue with Google")
        waitFor("Complete Google sign-in in your browser.")
        // The intent the activity started to open the provider's page in a browser.
        val opened = shadowOf(app.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val page = opened.dataString.orEmpty()
        assertTrue(page, page.startsWith("$server/oauth/google/authorize"))

        // The browser follows the provider's page back to the running app.
        val provider = URL("$page&email=thida%40gmail.com").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header (the link back into the app) can be
        // read and handed to the activity as a new VIEW intent.
        provider.instanceFollowRedirects = false
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(provider.getHeaderField("Location"))))
        home()
        // The signed-in username is the Google email.
        assertEquals("thida@gmail.com", SecureBackendPreferences.get(context).getString("username", ""))
    }

    @Test
    fun recoveryResetsThePassword() {
        // The token from registration authorises the device-side recovery-email calls.
        val token = account("hla", "secret12").getString("token")
        val sent = api("/api/device/account/recovery-email/request", JSONObject().put("email", "hla@gmail.com"), token)
        val outbox = BackendServer.get().accounts
        // The code is read from the server's outbox and verified, so the account has a confirmed
        // recovery email before the screen's reset flow starts.
        api("/api/device/account/recovery-email/verify", JSONObject().put("reference", sent.getString("reference")).put("code", outbox.lastCodeSentTo("hla@gmail.com")), token)

        // The recovery screen's labels are matched by their full bilingual text.
        tap("Gmail ဖြင့် စကားဝှက်မေ့နေသလား")
        field("Username / မှတ်ပုံတင်အမည်").performTextInput("hla")
        field("Gmail / Email address").performTextInput("hla@gmail.com")
        tap("ကုဒ်ပို့ရန် / Send code")
        waitFor("Check your email and enter the code.")
        // The screen's own request sent a fresh code, read again from the same outbox.
        field("၆ လုံးကုဒ် / 6-digit code").performTextInput(outbox.lastCodeSentTo("hla@gmail.com"))
        field("စကားဝှက်အသစ် / New password").performTextInput("newsecret1")
        tap("အတည်ပြု / Confirm")
        waitFor("Password reset. Sign in with your new password.")
        tap("ပိတ်မည် / Close")

        // The old password is refused and only the new one reaches home.
        signIn("hla", "secret12")
        waitFor("Wrong username or password.")
        signIn("hla", "newsecret1")
        home()
    }
}
