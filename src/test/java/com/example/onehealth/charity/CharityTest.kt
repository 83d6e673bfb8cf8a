/*
 * Drives the Charity & Rescue section of MainActivity end to end under Robolectric, checking both
 * what the screens show and what CharityStore holds afterwards. Each test first reaches the
 * section's landing with landing(). It then moves between screens with tap(), field() and back(),
 * and compares the order of list rows with y(). Store reads use the same application context as
 * the app. So counts such as the two requests or two organizations found before anything is added
 * are what the section starts with in every test.
 */
package com.example.onehealth.charity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.mainThreadComposeRule
import com.example.onehealth.startBackend
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CharityTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val app = mainThreadComposeRule<MainActivity>().also { startBackend() }

    private fun landing() {
        // The Compose test clock is moved a second forward so timed content has settled before
        // Skip is looked up.
        app.mainClock.advanceTimeBy(1_000)
        app.onNodeWithText("Skip").performSemanticsAction(SemanticsActions.OnClick)
        app.onNodeWithText("Continue as guest").performClick()
        app.onNodeWithTag("home-service-Charity & Rescue").performSemanticsAction(SemanticsActions.OnClick)
        app.onNodeWithTag("charity-rescue-landing").assertExists()
    }

    /**
     * Clicks through the semantics action instead of an injected touch, so a match that is
     * scrolled out of view can still be pressed. The index picks among nodes that share a label,
     * as in tap("Donate", 1) for the second Donate node.
     */
    private fun tap(text: String, index: Int = 0) = app.onAllNodesWithText(text)[index].performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Matches only editable nodes carrying this text, which skips plain headings with the same
     * words; the index chooses between several such fields.
     */
    private fun field(label: String, index: Int = 0) = app.onAllNodes(hasText(label) and hasSetTextAction())[index]

    private fun back() {
        // Presses back through the activity's dispatcher and then requires the landing to be
        // showing again. Every screen opened from the landing must therefore return to it in one
        // back press.
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithTag("charity-rescue-landing").assertExists()
    }

    /**
     * Gives the top edge of the first node with this text in root coordinates; a smaller value
     * means the row is drawn higher, which is how list order is read.
     */
    private fun y(text: String) = app.onAllNodesWithText(text)[0].fetchSemanticsNode().positionInRoot.y

    @Test
    fun landingCardsAndPanelsOpenTheirScreens() {
        landing()
        // Each pair is a landing control and a text expected on the screen it opens, matched by
        // substring on the first hit. The back() after each pair puts the next tap on the landing
        // again.
        listOf(
            "Request Help" to "Choose a service and a nearby branch",
            "Find Organizations" to "Match to help request",
            "Donate" to "My donations",
            "Register Organization" to "My applications",
            "View activity" to "My rescue activity",
            "Open SOS" to "Emergency",
            "Edit" to "Blood",
            "Login" to "Welcome back",
        ).forEach { (action, shown) ->
            tap(action)
            app.onAllNodesWithText(shown, substring = true)[0].assertExists()
            back()
        }
    }

    @Test
    fun organizationsAreListedAndMatchedToAHelpRequest() {
        landing()
        tap("Find Organizations")
        app.onNodeWithText("Flood Rescue Boat #2 (Available)").assertExists()
        tap("Near me")
        tap("REQ-2026-001 · Ahlone Township, Strand Road")
        // With REQ-2026-001 in Ahlone chosen under Near me, the Yangon organization must sit above
        // the Hinthada one. Choosing REQ-2026-002 in Hinthada must swap them, so the order follows
        // the chosen request.
        assertTrue(y("Yangon Free Ambulance & Rescue") < y("Hinthada Social Welfare Team"))
        tap("REQ-2026-001 · Ahlone Township, Strand Road")
        tap("REQ-2026-002 · Hinthada Township, Ward 2")
        assertTrue(y("Hinthada Social Welfare Team") < y("Yangon Free Ambulance & Rescue"))

        // After the reorder the first Assign button is on the Hinthada row, so the store must then
        // hold org-2 with status Accepted.
        tap("Assign REQ-2026-002")
        app.onNodeWithText("REQ-2026-002 assigned to Hinthada Social Welfare Team").assertExists()
        val assigned = CharityStore.getRequests(context).first { it.id == "REQ-2026-002" }
        assertEquals("org-2" to TimelineStatus.Accepted, assigned.assignedOrgId to assigned.timelineStatus)
        // Once accepted, another organization cannot take it.
        tap("Assign REQ-2026-002", 1)
        app.onNodeWithText("REQ-2026-002 is already taken by another organization").assertExists()
        // The refusal must leave the store unchanged as well as show a message, so assignedOrgId
        // stays org-2.
        assertEquals("org-2", CharityStore.getRequests(context).first { it.id == "REQ-2026-002" }.assignedOrgId)
    }

    @Test
    fun helpRequestIsCreatedAssignedAndMovesAlongItsTimeline() {
        landing()
        tap("View activity")
        tap("Send help request")
        app.onNodeWithText("Enter the location").assertExists()
        // Sending with both fields empty only shows the prompt, and the store still holds its two
        // starting requests.
        assertEquals(2, CharityStore.getRequests(context).size)

        field("Location").performTextInput("Ahlone Township, Ward 5")
        field("What is needed").performTextInput("Oxygen for a patient at home")
        tap("Send help request")
        // The new request is read as the first entry, so getRequests must list the newest request
        // first.
        val request = CharityStore.getRequests(context).first()
        app.onNodeWithText("${request.id} sent").assertExists()
        assertEquals(TimelineStatus.Received, request.timelineStatus)

        tap("Find an organization")
        tap("Near me")
        tap("${request.id} · Ahlone Township, Ward 5")
        tap("Assign ${request.id}")
        // Back is pressed without back()'s landing check, because here it has to show a screen
        // naming the assigned Yangon organization, where the timeline buttons are tapped.
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithText("Yangon Free Ambulance & Rescue").assertExists()
        tap("Mark Dispatched")
        tap("Mark Arriving")
        val moved = CharityStore.getRequests(context).first { it.id == request.id }
        // Two taps move the request from Received through Dispatched to Arriving. The assignment
        // made from Near me in Ahlone is org-1.
        assertEquals("org-1" to TimelineStatus.Arriving, moved.assignedOrgId to moved.timelineStatus)
    }

    @Test
    fun volunteerJoinsAndCertificatesAreListed() {
        landing()
        tap("View activity")
        tap("Join as volunteer")
        // Pressing Join with empty fields must only show this prompt.
        app.onNodeWithText("Enter your name and phone").assertExists()
        field("Name").performTextInput("Ko Min")
        field("Phone").performTextInput("09000000009")
        tap("Join as volunteer")
        app.onNodeWithText("Thank you for volunteering").assertExists()
        app.onNodeWithText("Ko Min").assertExists()
        // Robolectric starts each test with fresh app data, so the one volunteer just added is the
        // whole list.
        assertEquals(listOf("Ko Min"), CharityStore.getVolunteers(context).map { it.name })
        app.onNodeWithText("Emergency Ambulance Driver Certification", substring = true).assertExists()
    }

    @Test
    fun donationRaisesTheCampaignAndGivesAReceipt() {
        landing()
        tap("Donate")
        // An amount of 0 has to be refused with a message.
        field("Amount (MMK)").performTextInput("0")
        tap("Donate", 1)
        app.onNodeWithText("Enter an amount above 0").assertExists()

        // The field is not cleared first. A 0 left from the previous entry would only lead the
        // digits, and the receipt below must still read 50000.
        field("Amount (MMK)").performTextInput("50000")
        tap("Donate", 1)
        // The first campaign has to stand at 3,250,000 MMK beforehand for a 50,000 donation to
        // reach 3,300,000 of its 5,000,000 MMK goal.
        app.onNodeWithText("3,300,000 MMK of 5,000,000 MMK").assertExists()
        // The receipt is taken as the last audit entry, so the donation must be appended at the
        // end of the history. Its ref is then expected in the thank-you text and as its own row.
        val receipt = CharityStore.getAuditHistory(context).let { it.getJSONObject(it.length() - 1) }
        assertEquals("Donation" to 50000.0, receipt.getString("type") to receipt.getJSONObject("details").getDouble("amount"))
        app.onNodeWithText("Thank you. Receipt ${receipt.getString("ref")}").assertExists()
        app.onNodeWithText(receipt.getString("ref")).assertExists()
        assertEquals(3_300_000.0, CharityStore.getCampaigns(context).first().collectedAmount, 0.0)
    }

    @Test
    fun organizationRegistrationNeedsANameAndADocument() {
        landing()
        tap("Register Organization")
        // With nothing entered, submission fails on the name first; with only a name it fails on
        // the document. Neither attempt adds to the two stored organizations.
        tap("Submit for verification")
        app.onNodeWithText("Enter the organization name").assertExists()
        field("Organization name").performTextInput("Bago Rescue Volunteers")
        tap("Submit for verification")
        app.onNodeWithText("Attach the registration document").assertExists()
        assertEquals(2, CharityStore.getOrganizations(context).size)

        val document = Uri.parse("content://documents/licence.pdf")
        // Robolectric's content resolver is given bytes for this URI so the screen can open the
        // chosen file.
        shadowOf(app.activity.contentResolver).registerInputStream(document, ByteArrayInputStream("%PDF-1.4 licence".toByteArray()))
        tap("Camera / Upload certificate or license")
        // The upload button starts an activity for result; the test takes that intent and replies
        // with RESULT_OK and the document URI.
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        // The attached state is awaited for up to 5,000 ms instead of asserted at once, since it
        // need not appear in the same frame as the result.
        app.waitUntil(5_000) { app.onAllNodesWithText("Document attached").fetchSemanticsNodes().isNotEmpty() }
        tap("Submit for verification")
        app.onNodeWithText("Submitted for verification", substring = true).assertExists()
        app.onNodeWithText("Submitted").assertExists()
        // The new organization is read as the first entry and must carry the Submitted status the
        // screen also shows.
        val organization = CharityStore.getOrganizations(context).first()
        assertEquals("Bago Rescue Volunteers" to VerificationStatus.Submitted, organization.name to organization.verificationStatus)
    }
}
