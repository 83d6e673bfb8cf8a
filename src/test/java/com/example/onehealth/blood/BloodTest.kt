package com.example.onehealth.blood

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.MainActivity
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.startBackend
import com.example.onehealth.ui.formatDate
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The blood jobs from the shell's "Blood" and "Request blood" keys, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BloodTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: String

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun start() {
        server = startBackend()
        val born = Calendar.getInstance().apply { add(Calendar.YEAR, -30) }.timeInMillis
        context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).putLong("dob", born).commit()
    }

    private fun signIn(user: String, phone: String) =
        runBlocking { AccountRepository(context).signIn(server, "register", user, "secret12", "Daw $user", phone) }

    private fun text(value: String) = compose.onNodeWithText(value).performScrollTo()

    private fun waitFor(value: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the app on the Blood screen's tab, as a guest unless signed in before. */
    private fun openBlood(tab: String, guest: Boolean = false) {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java))
        compose.mainClock.advanceTimeBy(1_000)
        if (guest) compose.onNodeWithText("Continue as guest").performClick()
        compose.onNodeWithTag("home-service-Blood").performClick()
        text(tab).performClick()
    }

    private fun choose(label: String, option: String) {
        compose.onNodeWithContentDescription("Choose $label").performScrollTo().performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(option))
        compose.onNode(hasText(option) and hasClickAction()).performScrollTo().performClick()
    }

    @Test
    fun donorRegistrationIsQueuedThenSyncedAndTheDashboardShowsGroupAndNextEligibleDate() {
        openBlood("Donor dashboard", guest = true)
        text("Full name *").performTextInput("Daw Hla")
        text("Mobile number *").performTextInput("09421234567")
        choose("Blood group *", "O+")
        text("Weight *").performTextInput("60")
        text("I consent to share these details for blood matching").performClick()
        text("Register as donor").performClick()
        waitFor("Saved on device / Pending Sync")

        // Signing in sends what waits in the queue; the dashboard then shows the server's donor record.
        signIn("hla", "09421234567")
        waitFor("Eligible")
        text("O+").assertExists()
        text(formatDate(System.currentTimeMillis())).assertExists()
        compose.onAllNodes(hasText("Saved on device / Pending Sync")).assertCountEquals(0)
    }
}
