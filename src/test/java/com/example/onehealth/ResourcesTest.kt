package com.example.onehealth

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.example.onehealth.auth.AppOpening
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    // The compose test rule starts a bare ComponentActivity, which only the test manifest of ui-test would declare.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Context>()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    @Test
    fun handKeptIdsResolve() {
        val res = rule.activity.resources
        assertEquals("OneHealth", res.getString(R.string.app_name))
        assertNotNull(res.getDrawable(R.drawable.onehealth_logo, null))
        res.openRawResource(R.raw.emergency_alarm_siren).use { assertTrue(it.read() >= 0) }
    }

    @Test
    fun splashShowsLogoThenContent() {
        rule.mainClock.autoAdvance = false
        rule.setContent { AppOpening { Text("Welcome") } }
        rule.onNodeWithContentDescription("OneHealth · All Your Health, One App").assertExists()
        rule.mainClock.advanceTimeBy(600)
        rule.onNodeWithText("Welcome").assertExists()
    }
}
