/*
 * Robolectric Compose tests that render the home screens alone in a bare activity rule, without
 * the app shell: the onboarding pager, the service dashboard and the manual location picker. Each
 * test sets its content once, drives it by visible text or test tags, and checks what the
 * composable reports through its callbacks. For the location picker it also checks what
 * LocationRepository stored.
 */
package com.example.onehealth.home

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.bareActivityRule
import com.example.onehealth.core.i18n.LanguageHost
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SavedLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Application context for LocationRepository, so the test reads the same stored location the
     * screen wrote.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val rule = bareActivityRule()

    @Test
    fun onboardingPagesThroughToFinished() {
        var finished = false
        // The flag flips only when onboarding reports it is done, so it must still be false after
        // the first two pages.
        rule.setContent { OneHealthOnboarding { finished = true } }
        rule.onNodeWithText("Help arrives when").assertExists()
        // Scrolled into view first because the button may sit below the test window; each click
        // advances one page.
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
                // LanguageHost supplies the language the labels need, and the scrolling Column
                // lets performScrollTo reach tiles below the window. The last lambda collects each
                // key a tile emits.
                Column(Modifier.verticalScroll(rememberScrollState())) { HomeDashboard("Aye Aye", "Yangon", 0, {}, { keys += it }) }
            }
        }
        listOf("Blood", "Emergency", "Charity & Rescue", "Hospital & Clinic", "Laboratory", "Pharmacy / Medical Shop", "Transportation")
            .forEach { rule.onNodeWithTag("home-service-$it").assertExists() }
        rule.onNodeWithTag("home-service-Hospital & Clinic").performScrollTo().performClick()
        // Exactly one key is expected, so a tile that emitted twice or gave a different key fails
        // here.
        assertEquals(listOf("Hospital & Clinic"), keys)
    }

    @Test
    fun locationPickerSavesTheChosenTown() {
        var saved: SavedLocation? = null
        rule.setContent { HomeLocationScreen(onBack = {}, onSaved = { saved = it }) }
        rule.onNodeWithText("Search / Select Manually").performClick()
        // Typing a fragment filters the town list, and the match is then chosen by its displayed
        // label.
        rule.onNodeWithTag("home-location-search").performTextInput("bah")
        rule.onNodeWithText("Bahan, Yangon").performClick()
        rule.onNodeWithTag("home-location-address").performTextInput("Inya Road")
        rule.onNodeWithTag("home-location-save").performScrollTo().performClick()

        // Expected location for a town picked from the list with a typed address. The repository
        // and the onSaved callback must both hold an equal value.
        val expected = SavedLocation(null, null, "Bahan", "Bahan", "Inya Road", "manual", "Yangon")
        assertEquals(expected, LocationRepository(context).saved())
        assertEquals(expected, saved)
    }
}
