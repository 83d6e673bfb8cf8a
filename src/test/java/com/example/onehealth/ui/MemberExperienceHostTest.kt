package com.example.onehealth.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemberExperienceHostTest {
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
    fun cancelWithoutReasonWaitsForTheReasonTypedInTheHost() {
        rule.setContent { MemberExperienceHost() }
        val withReason = JSONObject().put("reason", "Recovered")
        assertSame(withReason, runBlocking { CancellationReasonBroker.prepare("/api/care/requests/7/cancel", withReason) })

        val prepared = CoroutineScope(Dispatchers.IO).async {
            CancellationReasonBroker.prepare("/api/care/requests/7/cancel?v=2", JSONObject().put("version", 2))
        }
        rule.waitUntil(5_000) { CancellationReasonBroker.pending.value != null }
        rule.onNode(hasSetTextAction()).performTextInput("  Found a ride  ")
        rule.onNodeWithText("ပယ်ဖျက်မည်").performClick()
        val sent = runBlocking { withTimeout(5_000) { prepared.await() } }!!
        assertEquals("Found a ride", sent.getString("reason"))
        assertEquals("Found a ride", sent.getString("note"))
        assertEquals(2, sent.getInt("version"))
    }

    @Test
    fun formatDateLeavesUnsetBlankAndAddsTimeOnRequest() {
        val at = Calendar.getInstance().apply { set(2026, Calendar.JANUARY, 5, 14, 30, 0) }.timeInMillis
        assertEquals("", formatDate(0L, withTime = true))
        assertEquals("05 Jan 2026", formatDate(at))
        assertEquals("05 Jan 2026 • 14:30", formatDate(at, withTime = true))
    }
}
