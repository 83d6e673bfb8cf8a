package com.example.onehealth

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.security.SecureBackendPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import androidx.startup.InitializationProvider
import org.junit.Rule
import org.robolectric.Robolectric
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountLinkTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun accountLinkedDeepLinkWithACodeFromTheStandInSignsIn() {
        // Android starts the app's declared providers (WorkManager's initializer); Robolectric leaves that to the caller.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.onehealth.androidx-startup")
        val server = BackendServer.start()
        SecureBackendPreferences.get(context).edit().putString("url", server).commit()
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        // The stand-in's Google page answers with the app link that carries a one-time code.
        val page = runBlocking { CareApi.request(server, "/api/account/oauth/start", JSONObject().put("provider", "google")) }.getString("url")
        val provider = URL("$page&email=mya.mya@example.com").openConnection() as HttpURLConnection
        provider.instanceFollowRedirects = false
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(provider.getHeaderField("Location"))).setClass(context, MainActivity::class.java)

        ActivityScenario.launch<MainActivity>(link).use {
            compose.mainClock.advanceTimeBy(1_000)
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home-current-location")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Signed in with google").assertExists()
            assertTrue(AccountRepository(context).isSignedIn())
        }
    }
}
