/*
 * Checks three things: a thread opened and written to on the in-process backend shows up under My
 * Requests, a reply typed there reaches the backend, and a call placed from the backend can be
 * accepted in the app. The member is signed in and the thread seeded through BackendServer's comms
 * before the screen opens. That way the thread is already listed on first load. The object
 * returned by openMyRequests is closed by use when the block ends.
 */
package com.example.onehealth.communications

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.requests.openMyRequests
import com.example.onehealth.requests.signedInMember
import com.example.onehealth.requests.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunicationsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val compose = mainThreadComposeRule()

    @Test
    fun messageSentInAThreadAppearsInItAndACallIsAnswered() {
        val member = signedInMember(context)
        val comms = BackendServer.get().comms
        val thread = comms.openThread(member, "Trip CR-0007", "Transportation", "CR-0007")
        comms.postFromTeam(thread, "Ko Ko (driver)", "On the way to you.")

        compose.openMyRequests().use {
            // waitForText is used at each step because the list, the messages and the call banner
            // come from the backend and need not appear in the same frame.
            compose.waitForText("Trip CR-0007")
            compose.onNodeWithText("Trip CR-0007").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("On the way to you.")
            compose.onNode(hasSetTextAction()).performTextInput("I am at the east gate.")
            compose.onNodeWithContentDescription("Send").performClick()
            compose.waitForText("I am at the east gate.")
            // On the backend the team's message must come first and the member's reply second.
            assertEquals(listOf("On the way to you.", "I am at the east gate."), comms.texts(thread))

            val call = comms.callMember(thread, "Ko Ko (driver)", "voice")
            compose.waitForText("Incoming call")
            compose.onNodeWithText("Accept").performClick()
            // Accepting in the app must reach the backend. The call's status is polled for up to
            // 10,000 ms until it reads ACCEPTED, and only then is the on-call text checked.
            compose.waitUntil(10_000) { comms.callStatus(call) == "ACCEPTED" }
            compose.waitForText("On call", substring = true)
        }
    }
}
