/*
 * Checks that resources referenced by id resolve at run time, and that AppOpening shows the logo
 * first and its content once 600 ms of compose clock have passed.
 */
package com.example.onehealth

import androidx.compose.material3.Text
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.example.onehealth.auth.AppOpening
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @get:Rule
    val rule = bareActivityRule()

    @Test
    fun handKeptIdsResolve() {
        val res = rule.activity.resources
        assertEquals("OneHealth", res.getString(R.string.app_name))
        assertNotNull(res.getDrawable(R.drawable.onehealth_logo, null))
        res.openRawResource(R.raw.emergency_alarm_siren).use { assertTrue(it.read() >= 0) }
    }

    @Test
    fun splashShowsLogoThenContent() {
        // With auto-advance off, the clock moves only through advanceTimeBy, so the logo can be
        // checked before the content replaces it.
        rule.mainClock.autoAdvance = false
        rule.setContent { AppOpening { Text("Welcome") } }
        rule.onNodeWithContentDescription("OneHealth · All Your Health, One App").assertExists()
        rule.mainClock.advanceTimeBy(600)
        rule.onNodeWithText("Welcome").assertExists()
    }
}
