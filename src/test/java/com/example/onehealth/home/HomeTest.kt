package com.example.onehealth.home

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.R
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.bareActivityRule
import com.example.onehealth.core.i18n.LanguageHost
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.startBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val rule = bareActivityRule()

    @Test
    fun onboardingPagesThroughToFinished() {
        var finished = false
        rule.setContent { OneHealthOnboarding { finished = true } }
        rule.onNodeWithText("Help arrives when").assertExists()
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        rule.onNodeWithText("The right donor,").assertExists()
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        rule.onNodeWithText("A calmer way to reach").assertExists()
        assertFalse(finished)
        rule.onNodeWithText("Continue to sign in").performScrollTo().performClick()
        assertTrue(finished)
    }

    @Test
    fun dashboardShowsItsServicesAndATileEmitsItsKey() {
        val keys = mutableListOf<String>()
        rule.setContent {
            LanguageHost {
                Column(Modifier.verticalScroll(rememberScrollState())) { HomeDashboard("Aye Aye", "Yangon", 0, {}, { keys += it }) }
            }
        }
        listOf("Blood", "Emergency", "Charity & Rescue", "Hospital & Clinic", "Laboratory", "Pharmacy / Medical Shop", "Transportation")
            .forEach { rule.onNodeWithTag("home-service-$it").assertExists() }
        rule.onNodeWithTag("home-service-Hospital & Clinic").performScrollTo().performClick()
        assertEquals(listOf("Hospital & Clinic"), keys)
    }

    @Test
    fun savedLocationPicksTheRegionalBannerAndAnUnknownPlaceFallsBack() {
        startBackend()
        val png = context.resources.openRawResource(R.drawable.regional_general).use { it.readBytes() }
        BackendServer.get().banners.publish("MANDALAY", "Mandalay blood drive", "Donate this week", png, 1)
        BackendServer.get().banners.showGreeting("MANDALAY", false)
        val locations = LocationRepository(context)
        val store = RegionalBannerStore(context)
        locations.save(SavedLocation(null, null, "", "Yangon", ""))
        rule.setContent { Column { HomeDashboard("Aye Aye", "Yangon", 0, {}, {}) } }
        rule.waitUntil(5_000) { store.cached().region == "YANGON" }
        // Yangon has no banner on the backend: its bundled one shows, with the greeting.
        rule.onNodeWithTag("regional-banner-placeholder").assertDoesNotExist()
        rule.onNodeWithText("Hello,").assertExists()

        // The township names the region through the care directory; the backend's banner and caption follow.
        rule.runOnIdle { locations.save(SavedLocation(null, null, "Aungmyethazan", "", "")) }
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("regional-banner-title").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("MANDALAY", store.cached().region)
        rule.onNodeWithText("Mandalay blood drive").assertExists()
        rule.onNodeWithTag("regional-banner-pager").assertExists()

        // A place in no region falls back to the general banner, which has none: the neutral art shows.
        rule.runOnIdle { locations.save(SavedLocation(null, null, "", "Springfield", "")) }
        rule.waitUntil(5_000) { store.cached().region == "GENERAL_MM" }
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("regional-banner-placeholder").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun locationPickerSavesTheChosenTown() {
        var saved: SavedLocation? = null
        rule.setContent { HomeLocationScreen(onBack = {}, onSaved = { saved = it }) }
        rule.onNodeWithText("Search / Select Manually").performClick()
        rule.onNodeWithTag("home-location-search").performTextInput("bah")
        rule.onNodeWithText("Bahan, Yangon").performClick()
        rule.onNodeWithTag("home-location-address").performTextInput("Inya Road")
        rule.onNodeWithTag("home-location-save").performScrollTo().performClick()

        val expected = SavedLocation(null, null, "Bahan", "Bahan", "Inya Road", "manual", "Yangon")
        assertEquals(expected, LocationRepository(context).saved())
        assertEquals(expected, saved)
    }
}
