/*
 * Drives MainActivity through Compose UI tests under Robolectric, with a freshly started backend
 * as its server. The tests cover onboarding after the splash, the guest dashboard and its tiles,
 * the language switch, an urgent alert popup, an incoming team request popup, and the regional
 * banner chosen from the saved location. The rule from mainThreadComposeRule runs the app's
 * coroutines on the main thread as the rule's clock moves, so the tests advance or wait on that
 * clock instead of sleeping. guestHome is the shared path to the dashboard, and most tests start
 * from it.
 */
package com.example.onehealth

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.home.RegionalBannerStore
import com.example.onehealth.notifications.TeamIncomingAlerts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class OneHealthAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // The rule starts MainActivity when the test runs; the backend stand-in is its server by then.
    @get:Rule
    val app = mainThreadComposeRule<MainActivity>().also { startBackend() }

    /**
     * The splash is timed on the compose clock, so advancing that clock by one second passes it
     * without waiting in real time.
     */
    private fun splash() = app.mainClock.advanceTimeBy(1_000)

    private fun guestHome() {
        splash()
        // Skip is pressed by calling its OnClick semantics action directly, which needs no touch
        // to land on the node; Continue as guest then leads to the dashboard.
        app.onNodeWithText("Skip").performSemanticsAction(SemanticsActions.OnClick)
        app.onNodeWithText("Continue as guest").performClick()
        // The dashboard counts as reached once its current-location tile is shown; the later
        // checks return to this same tag.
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
        // Back goes through the activity's OnBackPressedDispatcher, as the system back button
        // would; the location tile showing again proves the screen was left.
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithTag("home-current-location").assertIsDisplayed()
        // The Blood tile needs an account, so a guest gets the sign-in prompt instead of the
        // service screen.
        app.onNodeWithTag("home-service-Blood").performClick()
        app.onNodeWithText("Sign in required").assertIsDisplayed()
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithTag("home-current-location").assertIsDisplayed()
    }

    @Test
    fun languageSwitchChangesTheDashboardTexts() {
        guestHome()
        // The language chip shows the current code. The first node with 'en' is clicked to open
        // the choices; after 'my' is picked, no 'en' text remains and exactly one 'my' does.
        app.onAllNodesWithText("en")[0].performClick()
        app.onNodeWithText("my").performClick()
        app.onAllNodesWithText("en").assertCountEquals(0)
        app.onAllNodesWithText("my").assertCountEquals(1)
    }

    @Test
    fun urgentAlertPopsUpOverTheAppAndOpensTheFeed() {
        // The alert is published before the dashboard opens, so it is already on the backend when
        // the app asks; the wait below allows up to 10 s for its popup.
        BackendServer.get().notifications.publish(
            "Earthquake Alert", "Magnitude 6.1 near Bago", "", "Move to open ground.", "", "CRITICAL", true,
        )
        guestHome()
        app.waitUntil(10_000) { app.onAllNodesWithText("Magnitude 6.1 near Bago").fetchSemanticsNodes().isNotEmpty() }
        // Open on the popup leads to the alerts feed, recognised by its subtitle, which also shows
        // the alert's guidance text.
        app.onNodeWithText("Open").performClick()
        app.onNodeWithText("Emergency alerts, disaster warnings and OneHealth updates").assertExists()
        app.onNodeWithText("Move to open ground.").assertExists()
    }

    @Test
    fun incomingTeamRequestPopsUpAndOpensTheTeamPortal() {
        guestHome()
        // The notification is raised while the dashboard is up, so its in-app popup appears over
        // the running activity; for a guest, Open Team Portal leads to the team sign-in screen.
        TeamIncomingAlerts.notifyIncoming(context, JSONObject().put("id", "req-31").put("status", "Pending"))
        app.onNodeWithText("Incoming Emergency Request").assertExists()
        app.onNodeWithText("Open Team Portal").performClick()
        app.onNodeWithText("Sign in to Emergency Team").assertExists()
    }

    // Native graphics, as the start command uses: the banner's file is decoded for real.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savedLocationPicksTheRegionalBannerAndAnUnknownPlaceFallsBack() {
        // The bundled regional_general drawable is read as raw bytes and published as the MANDALAY
        // banner image, so the app downloads a real PNG to decode.
        val png = context.resources.openRawResource(R.drawable.regional_general).use { it.readBytes() }
        BackendServer.get().banners.publish("MANDALAY", "Mandalay blood drive", "Donate this week", png, 1)
        BackendServer.get().banners.showGreeting("MANDALAY", false)
        val locations = LocationRepository(context)
        val store = RegionalBannerStore(context)
        // Only the city field is set here. The test waits on the store's cached region, which
        // shows that the region choice has been made, before it looks at the screen.
        locations.save(SavedLocation(null, null, "", "Yangon", ""))
        guestHome()
        app.waitUntil(5_000) { store.cached().region == "YANGON" }
        // Yangon has no banner on the backend: its bundled one shows, with the greeting.
        app.onNodeWithTag("regional-banner-placeholder").assertDoesNotExist()
        app.onNodeWithText("Hello,").assertExists()

        // The township names the region through the care directory; the backend's banner and caption follow.
        app.runOnIdle { locations.save(SavedLocation(null, null, "Aungmyethazan", "", "")) }
        app.waitUntil(5_000) { app.onAllNodesWithTag("regional-banner-title").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("MANDALAY", store.cached().region)
        app.onNodeWithText("Mandalay blood drive").assertExists()
        app.onNodeWithTag("regional-banner-pager").assertExists()
        // The downloaded image is decoded from its file and shown.
        app.waitUntil(5_000) { app.onAllNodesWithContentDescription("Regional banner 1 of 1").fetchSemanticsNodes().isNotEmpty() }

        // A place in no region falls back to the general banner, which has none: the neutral art shows.
        app.runOnIdle { locations.save(SavedLocation(null, null, "", "Springfield", "")) }
        // GENERAL_MM is the region the store caches for a place that matches no region.
        app.waitUntil(5_000) { store.cached().region == "GENERAL_MM" }
        app.waitUntil(5_000) { app.onAllNodesWithTag("regional-banner-placeholder").fetchSemanticsNodes().isNotEmpty() }
    }
}
