package com.example.onehealth

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.notifications.TeamIncomingAlerts
import org.json.JSONObject
import androidx.startup.InitializationProvider
import org.junit.Rule
import org.robolectric.Robolectric
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OneHealthAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val app = createAndroidComposeRule<MainActivity>()
    // Before MainActivity starts, the backend stand-in becomes the app's server.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Android starts the app's declared providers (WorkManager's initializer); Robolectric leaves that to the caller.
                Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.onehealth.androidx-startup")
                SecureBackendPreferences.get(context).edit().putString("url", BackendServer.start()).commit()
                base.evaluate()
            }
        }
    }.around(app)

    private fun splash() = app.mainClock.advanceTimeBy(1_000)

    private fun guestHome() {
        splash()
        app.onNodeWithText("Skip").performScrollTo().performClick()
        app.onNodeWithText("Continue as guest").performClick()
        app.onNodeWithTag("home-current-location").assertIsDisplayed()
    }

    @Test
    fun startsWithOnboarding() {
        splash()
        app.onNodeWithText("Help arrives when").assertIsDisplayed()
        app.onNodeWithText("Skip").assertExists()
    }

    @Test
    fun guestDashboardTileOpensItsScreenAndBackReturnsHome() {
        guestHome()
        app.onNodeWithTag("home-current-location").performClick()
        app.onNodeWithText("Search / Select Manually").assertIsDisplayed()
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithTag("home-current-location").assertIsDisplayed()
        app.onNodeWithTag("home-service-Blood").performClick()
        app.onNodeWithText("Blood: this screen is not in the build yet.").assertIsDisplayed()
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithTag("home-current-location").assertIsDisplayed()
    }

    @Test
    fun languageSwitchChangesTheDashboardTexts() {
        guestHome()
        app.onAllNodesWithText("en")[0].performClick()
        app.onNodeWithText("my").performClick()
        app.onAllNodesWithText("en").assertCountEquals(0)
        app.onAllNodesWithText("my").assertCountEquals(2)
    }

    @Test
    fun urgentAlertPopsUpOverTheAppAndOpensTheFeed() {
        BackendServer.get().notifications.publish(
            "Earthquake Alert", "Magnitude 6.1 near Bago", "", "Move to open ground.", "", "CRITICAL", true,
        )
        guestHome()
        app.waitUntil(10_000) { app.onAllNodesWithText("Magnitude 6.1 near Bago").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Open").performClick()
        app.onNodeWithText("Emergency alerts, disaster warnings and OneHealth updates").assertExists()
        app.onNodeWithText("Move to open ground.").assertExists()
    }

    @Test
    fun incomingTeamRequestPopsUpAndOpensTheTeamPortal() {
        guestHome()
        TeamIncomingAlerts.notifyIncoming(context, JSONObject().put("id", "req-31").put("status", "Pending"))
        app.onNodeWithText("Incoming Emergency Request").assertExists()
        app.onNodeWithText("Open Team Portal").performClick()
        app.onNodeWithText("Emergency Team", substring = true).assertExists()
    }
}
