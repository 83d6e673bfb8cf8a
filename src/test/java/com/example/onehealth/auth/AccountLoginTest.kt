package com.example.onehealth.auth

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.i18n.LanguageHost
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.profile.MembershipStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountLoginTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    private lateinit var server: String
    private var signedIn = 0
    // A new key composes a fresh sign-in screen, as the shell does after sign-out.
    private val screen = mutableIntStateOf(0)

    @Before
    fun start() {
        server = BackendServer.start()
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        SecureBackendPreferences.get(context).edit().clear().putString("url", server).commit()
        rule.setContent { LanguageHost { key(screen.intValue) { AccountLoginScreen(onSignedIn = { signedIn++ }) } } }
    }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun button(label: String) = rule.onAllNodes(hasText(label) and hasClickAction()).onLast()
    // The sign-in form scrolls on a small screen, so a button is scrolled into view before a tap.
    private fun tap(label: String) = button(label).performScrollTo().performClick()
    private fun waitFor(text: String): SemanticsNodeInteraction {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text, substring = true).onLast()
    }
    private fun signIn(username: String, password: String) {
        field("Username").performTextReplacement(username)
        field("Password").performTextReplacement(password)
        tap("Sign in")
    }
    private fun api(path: String, body: JSONObject, token: String = "") = runBlocking { CareApi.request(server, path, body, token) }
    private fun account(username: String, password: String) =
        api("/api/account/register", JSONObject().put("username", username).put("password", password).put("deviceName", "Phone A"))

    @Test
    fun createAccountThenSignIn() {
        tap("Create account")
        field("Pet name or owner name").performTextInput("Aye Aye")
        field("Phone number").performTextInput("09 123 4567")
        field("Username").performTextInput("ayeaye")
        field("Password").performTextInput("secret12")
        tap("Create account")
        // The registration steps follow the new account; "Got it" waits for city, region and consent.
        waitFor("Full name")
        assertTrue(SecureBackendPreferences.get(context).getString("token", "").orEmpty().isNotBlank())
        button("Next").performClick()
        field("City").performTextInput("Yangon")
        field("Region").performTextInput("Yangon Region")
        button("Next").performClick()
        waitFor("Phone verification pending")
        button("Got it").assertIsNotEnabled()
        button("Change phone number").performClick()
        rule.onNode(isToggleable()).performClick()
        button("Next").performClick()
        button("Got it").performClick()
        assertEquals(1, signedIn)
        assertEquals("Yangon Region", MembershipStore.local(context).getString("region", ""))

        AccountRepository(context).clearSession()
        screen.intValue++
        tap("Sign in")
        signIn("ayeaye", "secret12")
        rule.waitUntil(15_000) { signedIn == 2 }
    }

    @Test
    fun refusesShortCredentialsAndShowsServerError() {
        account("maung", "secret12")
        button("Sign in").assertIsNotEnabled()
        field("Username").performTextInput("ma")
        field("Password").performTextInput("secret12")
        button("Sign in").assertIsNotEnabled()
        field("Username").performTextReplacement("maung")
        field("Password").performTextReplacement("short")
        button("Sign in").assertIsNotEnabled()

        signIn("maung", "wrongpass")
        waitFor("Wrong username or password.")
        assertEquals(0, signedIn)
    }

    @Test
    fun thirdDeviceIsRefusedUntilOneIsRemoved() {
        account("kyaw", "secret12")
        api("/api/account/login", JSONObject().put("username", "kyaw").put("password", "secret12").put("deviceName", "Phone B"))

        signIn("kyaw", "secret12")
        // The refusal's own text gives way to the device manager's button.
        waitFor("Manage signed-in devices")
        tap("Manage signed-in devices")
        rule.onNodeWithText("Device limit reached").assertExists()
        waitFor("Phone A")
        rule.onNodeWithText("Phone B").assertExists()
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and !hasText("Close"))[0].performClick()
        waitFor("Device removed. You can sign in on this phone now.")

        button("Sign in").assertIsEnabled()
        tap("Sign in")
        rule.waitUntil(15_000) { signedIn == 1 }
    }

    @Test
    fun googleSignInOpensTheProviderAndItsLinkSignsIn() {
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Continue with Google").fetchSemanticsNodes().isNotEmpty() }
        tap("Continue with Google")
        waitFor("Complete Google sign-in in your browser.")
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val page = opened.dataString.orEmpty()
        assertTrue(page, page.startsWith("$server/oauth/google/authorize"))

        val provider = URL("$page&email=thida%40gmail.com").openConnection() as HttpURLConnection
        provider.instanceFollowRedirects = false
        val link = android.net.Uri.parse(provider.getHeaderField("Location"))
        assertEquals("account-linked", link.host)
        val member = runBlocking { AccountRepository(context).completeSocialSignIn(link.getQueryParameter("code").orEmpty()) }
        assertEquals("thida@gmail.com", member.getString("username"))
        assertTrue(AccountRepository(context).isSignedIn())
    }

    @Test
    fun recoveryResetsThePassword() {
        val token = account("hla", "secret12").getString("token")
        val sent = api("/api/device/account/recovery-email/request", JSONObject().put("email", "hla@gmail.com"), token)
        val outbox = BackendServer.get().accounts
        api("/api/device/account/recovery-email/verify", JSONObject().put("reference", sent.getString("reference")).put("code", outbox.lastCodeSentTo("hla@gmail.com")), token)

        tap("Gmail ဖြင့် စကားဝှက်မေ့နေသလား")
        field("Username / မှတ်ပုံတင်အမည်").performTextInput("hla")
        field("Gmail / Email address").performTextInput("hla@gmail.com")
        button("ကုဒ်ပို့ရန် / Send code").performClick()
        waitFor("Check your email and enter the code.")
        field("၆ လုံးကုဒ် / 6-digit code").performTextInput(outbox.lastCodeSentTo("hla@gmail.com"))
        field("စကားဝှက်အသစ် / New password").performTextInput("newsecret1")
        button("အတည်ပြု / Confirm").performClick()
        waitFor("Password reset. Sign in with your new password.")
        button("ပိတ်မည် / Close").performClick()

        signIn("hla", "secret12")
        waitFor("Wrong username or password.")
        signIn("hla", "newsecret1")
        rule.waitUntil(15_000) { signedIn == 1 }
    }
}
