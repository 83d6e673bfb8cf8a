/*
 * Exercises member-facing UI helpers on the JVM: the cancellation-reason flow through
 * CancellationReasonBroker, date formatting, and the text-scale mapping. The first test composes
 * MemberExperienceHost. It then calls prepare from a background coroutine and answers the dialog
 * the host shows while that call is suspended.
 */
package com.example.onehealth.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.sp
import com.example.onehealth.bareActivityRule
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Android framework on the JVM, so the rule can host Compose content
 * without a device.
 */
@RunWith(RobolectricTestRunner::class)
class MemberExperienceHostTest {
    // The reason is asked for from another thread; the host's dialog is composed on the main thread, as on a phone.
    @get:Rule
    val rule = bareActivityRule(StandardTestDispatcher())

    @Test
    fun cancelWithoutReasonWaitsForTheReasonTypedInTheHost() {
        rule.setContent { MemberExperienceHost() }
        val withReason = JSONObject().put("reason", "Recovered")
        // A body that already carries a reason comes back as the very same object, with no dialog.
        assertSame(withReason, runBlocking { CancellationReasonBroker.prepare("/api/care/requests/7/cancel", withReason) })

        // Launched on the IO dispatcher so prepare can suspend while the test drives the composed
        // dialog.
        val prepared = CoroutineScope(Dispatchers.IO).async {
            CancellationReasonBroker.prepare("/api/care/requests/7/cancel?v=2", JSONObject().put("version", 2))
        }
        // Proceeds only once the broker holds a pending request and a text field has been
        // composed.
        rule.waitUntil(5_000) { CancellationReasonBroker.pending.value != null && rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("  Found a ride  ")
        rule.onNodeWithText("ပယ်ဖျက်မည်").performClick()
        // The typed text arrives trimmed under both reason and note, and the body's own version
        // key is kept.
        val sent = runBlocking { withTimeout(5_000) { prepared.await() } }!!
        assertEquals("Found a ride", sent.getString("reason"))
        assertEquals("Found a ride", sent.getString("note"))
        assertEquals(2, sent.getInt("version"))
    }

    @Test
    fun formatDateLeavesUnsetBlankAndAddsTimeOnRequest() {
        // Milliseconds keep the current clock value, which the expected strings never show. A time
        // of 0 formats as an empty string even when the time is requested.
        val at = Calendar.getInstance().apply { set(2026, Calendar.JANUARY, 5, 14, 30, 0) }.timeInMillis
        assertEquals("", formatDate(0L, withTime = true))
        assertEquals("05 Jan 2026", formatDate(at))
        assertEquals("05 Jan 2026 • 14:30", formatDate(at, withTime = true))
    }

    @Test
    fun fourteenSpTextIsBodyNotCaption() {
        assertEquals(AppTextScale.Body, AppTextScale.standard(14.sp))
    }
}
