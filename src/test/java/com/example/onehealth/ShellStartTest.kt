/*
 * Launches MainActivity through ActivityScenario from a state prepared before launch. The states
 * are an OAuth return link with a real or a made-up code, a saved session, an App Lock PIN, and a
 * queued request. Before each test the backend is started and made the app's server, and
 * onboarding is marked complete so the launch goes past it. launch moves the compose clock past
 * the splash, and waitForHome polls for the dashboard tag. Each scenario is closed through use, so
 * the next test starts without a live activity.
 */
package com.example.onehealth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.work.WorkManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.await
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.security.AppSecurityStore
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.core.sync.RequestQueue
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts of MainActivity from a state set beforehand: a returning link, a saved session, App Lock. */
@RunWith(RobolectricTestRunner::class)
class ShellStartTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: String

    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun start() {
        server = startBackend()
        // commit, unlike apply, finishes writing before it returns, so the flag is stored before
        // the activity reads it.
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
    }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { compose.mainClock.advanceTimeBy(1_000) }

    private fun waitForHome() =
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home-current-location")).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun accountLinkedDeepLinkWithACodeFromTheStandInSignsIn() {
        // The stand-in's Google page answers with the app link that carries a one-time code.
        val page = runBlocking { CareApi.request(server, "/api/account/oauth/start", JSONObject().put("provider", "google")) }.getString("url")
        val provider = URL("$page&email=mya.mya@example.com").openConnection() as HttpURLConnection
        // Redirects are not followed because the Location header is the result wanted; following
        // it would try to open the custom-scheme link.
        provider.instanceFollowRedirects = false
        // setClass sends the VIEW intent straight to MainActivity instead of resolving it through
        // intent filters.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(provider.getHeaderField("Location"))).setClass(context, MainActivity::class.java)

        launch(link).use { scenario ->
            waitForHome()
            compose.onNodeWithText("Signed in with google").assertExists()
            assertTrue(AccountRepository(context).isSignedIn())
            // Turning the phone recreates the activity with the same link; its used code is not sent again.
            scenario.recreate()
            // The main looper is idled twenty times with 50 ms real sleeps between, about a second
            // in all, so work that finishes off the main thread can post back before the flag is
            // read.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            assertTrue(context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).getBoolean("socialLinkOk", false))
        }
    }

    @Test
    fun refusedAccountLinkShowsTheServersTextOnTheSignInScreen() {
        // The code is made up, so the backend refuses it; the app then shows the server's error
        // text on the sign-in screen, where guest access is still offered.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("onehealth://account-linked?provider=google&ok=1&code=made-up"))
            .setClass(context, MainActivity::class.java)
        launch(link).use {
            compose.waitUntil(10_000) {
                compose.onAllNodes(hasText("This sign-in link has expired or was used. Start again.")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Continue as guest").assertExists()
        }
    }

    @Test
    fun savedSessionOpensHomeAndRegistersThePushToken() {
        // Registering creates the account on the backend and stores the session before launch. The
        // deviceId read from secure preferences is the key under which the backend's pushToken
        // lookup finds the token.
        runBlocking { AccountRepository(context).signIn(server, "register", "thida", "secret12", "Thida", "09421234567") }
        val deviceId = SecureBackendPreferences.get(context).getString("deviceId", "").orEmpty()

        launch().use {
            waitForHome()
            // token.result is read without waiting, so the task must already be complete; the wait
            // then passes once the app has sent this same token for this device.
            val token = FirebaseMessaging.getInstance().token.result
            compose.waitUntil(10_000) { BackendServer.get().notifications.pushToken(deviceId) == token }
        }
    }

    @Test
    fun appLockAsksForThePinOnOpeningAndAgainWhenReopened() {
        // The PIN is stored before launch, so the lock screen is the first thing shown.
        AppSecurityStore.setPin(context, "482913")

        launch().use { scenario ->
            compose.onNodeWithText("Unlock OneHealth").assertExists()
            // The PIN field is found as the single node with a set-text action; onNode fails if
            // there are none or several.
            compose.onNode(hasSetTextAction()).performTextInput("111111")
            compose.onNodeWithText("Unlock with PIN").performClick()
            compose.onNodeWithText("Incorrect PIN.").assertExists()
            unlock("482913")
            // Once unlocked, the screen underneath is the sign-in choice, since no session was
            // saved.
            compose.onNode(hasText("Continue as guest")).assertExists()

            // Moving to CREATED and back to RESUMED acts as leaving the app and returning, and the
            // lock screen must appear again.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("Unlock OneHealth").assertExists()
            unlock("482913")
            compose.onAllNodes(hasText("Unlock OneHealth")).assertCountEquals(0)
        }
    }

    private fun unlock(pin: String) {
        // The field is cleared first so the new PIN is not appended to text left from the earlier
        // attempt.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        compose.onNodeWithText("Unlock with PIN").performClick()
    }

    @Test
    fun returningToTheAppSendsWhatWaitsInTheQueue() {
        runBlocking { AccountRepository(context).signIn(server, "register", "aye.aye", "secret12", "Aye Aye", "09421234568") }
        // scheduleWork does nothing, so this instance starts no background job when it enqueues;
        // the row goes into the same database the app reads.
        val queue = RequestQueue(context, scheduleWork = {})
        val body = JSONObject().put("type", "donor").put("consent", true).put("payload", JSONObject().put("name", "Aye Aye"))

        launch().use { scenario ->
            scenario.moveToState(Lifecycle.State.CREATED)
            // The request is queued while the activity is stopped, so only the later resume can
            // pick it up.
            runBlocking { queue.enqueue("Donor interest", "/api/device/records", body, "form-9") }
            // Only the return to the app sends it: no background run is left.
            WorkManager.getInstance(context).cancelAllWork().result.get()
            scenario.moveToState(Lifecycle.State.RESUMED)
            // await idles the main looper and polls for up to 5 s until form-9 is SYNCED;
            // otherwise it fails and reports the current status.
            runBlocking { queue.await("form-9", "SYNCED") }
        }
    }
}
