/*
 * Checks LanguageHost against the language stored in the onehealth_local preferences. A saved
 * Myanmar choice must translate UiText through the myanmar.json asset, and the bar's English
 * button must switch back and save en. A child that sets the flag from localInlineLanguageHeader
 * must make the host drop its bar, which localPersistentLanguageBar then reports. Onboarding is
 * marked complete in both tests before content is set.
 */
package com.example.onehealth.core.i18n

import android.content.Context
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.bareActivityRule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageHostTest {
    @get:Rule
    val rule = bareActivityRule()
    /**
     * A getter, so each use fetches the preferences again from the application context.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("onehealth_local", Context.MODE_PRIVATE)

    @Test
    fun savedMyanmarChoiceIsReadAndTheBarSwitchesBackAndSaves() {
        // commit() writes synchronously, so the host reads my when content is set on a later line.
        prefs.edit().putBoolean("onboarding_complete", true).putString("language", "my").commit()
        val myanmar = rule.activity.assets.open("myanmar.json").use { JSONObject(it.reader().readText()) }
        rule.setContent { LanguageHost { UiText("Accessibility"); UiText("Submitted: 12 May") } }
        rule.onNodeWithText(myanmar.getString("Accessibility")).assertExists()
        rule.onNodeWithText("Submitted: 12 May").assertDoesNotExist()
        // The Submitted prefix is translated while the date after the colon is kept, so the whole
        // English string is gone but its ending remains.
        rule.onNodeWithText(": 12 May", substring = true).assertExists()

        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Accessibility").assertExists()
        rule.onNodeWithText("Submitted: 12 May").assertExists()
        assertEquals("en", prefs.getString("language", null))
    }

    @Test
    fun inlineHeaderHidesTheBarAndLetsTheScreenShowItsOwnSwitcher() {
        prefs.edit().putBoolean("onboarding_complete", true).commit()
        rule.setContent {
            LanguageHost {
                val setInline = localInlineLanguageHeader.current
                // The flag is set when the child enters composition and reset when it leaves, so
                // the bar is hidden only while such a screen is shown.
                DisposableEffect(Unit) { setInline(true); onDispose { setInline(false) } }
                UiText(if (localPersistentLanguageBar.current) "bar above" else "own switcher", translate = false)
            }
        }
        rule.onNodeWithText("own switcher").assertExists()
        rule.onNodeWithText("English").assertDoesNotExist()
    }
}
