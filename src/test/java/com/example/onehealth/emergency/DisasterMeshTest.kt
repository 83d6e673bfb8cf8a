/*
 * Tests the offline mesh, in which DisasterMeshManager instances, each started under a name, find
 * one another, relay text, SOS and signal messages, keep a history in preferences and drop peers
 * when one stops. Extra phones come from wrapping the app context so that each has its own
 * preferences. Every manager that phone starts is recorded, and stopAll stops it together with the
 * app's DisasterMeshRuntime after each test. Messages are handed over on the main looper, so tests
 * idle it directly or through until, which also drives the Compose waits when the UI in
 * MainActivity is used.
 */
package com.example.onehealth.emergency

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.onehealth.MainActivity
import com.example.onehealth.startBackend
import org.junit.After
import org.junit.Rule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DisasterMeshTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** A second phone in the same run: its own settings (device id, history), the same app otherwise. */
    private class Phone(base: Context, private val name: String) : ContextWrapper(base) {
        // Returning itself keeps callers that ask for the application context on this wrapper, so
        // its preferences do not fall back to the real application's.
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(file: String, mode: Int): SharedPreferences = super.getSharedPreferences("$name-$file", mode)
    }

    /**
     * Every manager that phone() starts, kept so that stopAll can stop it.
     */
    private val started = mutableListOf<DisasterMeshManager>()

    /**
     * The name is lowercased only for the preferences prefix; the manager starts with the name as
     * given, which is what its peers list, so phone("Bo") appears as Bo.
     */
    private fun phone(name: String) = DisasterMeshManager(Phone(app, name.lowercase())).also { it.start(name); started += it }

    // The stand-in's network is one per process: no phone of a test stays in it for the next.
    @After
    fun stopAll() = (started + DisasterMeshRuntime.get(app)).forEach { it.stop() }

    /**
     * Runs everything posted to the main looper so far, which is when packets are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @get:Rule
    val compose = createEmptyComposeRule()

    // The stand-in hands packets over on the main looper, which the compose rule's waits do not run by themselves.
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { idle(); condition() }

    /**
     * Matches the text anywhere inside a node's text, not only as the whole of it.
     */
    private fun waitFor(text: String) = until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** From the start, as a guest: Accessibility, the blind emergency flow, then its Offline SOS Network. */
    private fun openMesh() {
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Continue as guest").performClick()
        compose.onNodeWithContentDescription("Accessibility").performClick()
        compose.onNodeWithText("မျက်မမြင် Emergency Flow").performScrollTo().performClick()
        compose.onNodeWithText("Offline SOS Network").performScrollTo().performClick()
    }

    @Test
    fun theMeshScreenFromBlindEmergencyAssistTalksToANearbyPhone() {
        startBackend()
        // commit rather than apply, so the flag is on disk before the activity launches.
        app.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        // Granted in advance, so Start Mesh starts without a permission request; the next test
        // covers the case where nothing is granted.
        shadowOf(app as Application).grantPermissions(*disasterMeshPermissions())
        // This phone is started outside the UI, so the app's mesh finds a peer as soon as it
        // starts.
        val bo = phone("Bo")
        ActivityScenario.launch(MainActivity::class.java).use {
            openMesh()
            compose.onNodeWithText("No offline messages yet").assertExists()

            compose.onNodeWithText("Start Mesh").performClick()
            waitFor("Nearby: Bo")
            compose.onNode(hasSetTextAction()).performTextInput("Water is rising on Strand Road")
            compose.onNodeWithText("Send Offline").performScrollTo().performClick()
            compose.onNodeWithText("Send SOS").performScrollTo().performClick()
            // Both the typed text and the SOS arrive. The messages list puts the newest first: the
            // text was sent first, yet SOS heads the list.
            until { bo.messages.size == 2 }
            assertEquals(listOf("SOS", "TEXT"), bo.messages.map { it.type })
            assertEquals("Water is rising on Strand Road", bo.messages.last().text)

            bo.sendSos("Bo", "SOS: trapped", 16.8409, 96.1735)
            waitFor("SOS: trapped")
            // Coordinates are shown with five decimals, so 16.8409 reads 16.84090.
            compose.onNodeWithText("16.84090, 96.17350").assertExists()

            compose.onNodeWithText("Stop").performClick()
            // Stopping the app's mesh removes it from the other phone's peers, which is what the
            // wait checks.
            until { bo.peers.isEmpty() }
            compose.onNodeWithText("Offline mesh is stopped").assertExists()
        }
    }

    @Test
    fun startMeshAsksForTheMicrophoneWithTheNearbyPermissionsAndAnEmptyAnswerLeavesItStopped() {
        startBackend()
        app.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openMesh()
            compose.onNodeWithText("Start Mesh").performClick()
            compose.waitForIdle()
            scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                // RECORD_AUDIO is asked for in the same request as the nearby permissions, not
                // separately.
                assertTrue(request.requestedPermissions.toList().containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES)))
                // An interrupted request answers with no permissions at all.
                it.onRequestPermissionsResult(request.requestCode, emptyArray(), IntArray(0))
            }
            waitFor("Nearby permissions are needed to start the offline mesh.")
            // With nothing granted, the app's runtime never becomes active.
            assertFalse(DisasterMeshRuntime.get(app).active)
        }
        // The manifest declares it, so that a phone can grant it.
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        assertTrue(Manifest.permission.RECORD_AUDIO in declared)
    }

    @Test
    fun twoPhonesConnectAndRelayTextAndSosWithTheirHistory() {
        val aye = phone("Aye")
        val bo = phone("Bo")
        // Started managers find each other only once the looper has run.
        idle()
        assertEquals(listOf("Bo"), aye.peers.values.toList())
        assertEquals(listOf("Aye"), bo.peers.values.toList())
        // The status line counts the connected peers, here one.
        assertEquals("Connected to 1 nearby device(s)", bo.status)

        aye.sendText("Aye", "Bridge on Pyay Road is down")
        aye.sendSos("Aye", "SOS: trapped", 16.8409, 96.1735)
        idle()
        val received = bo.messages.map { it.type to it.text }
        assertEquals(listOf("SOS" to "SOS: trapped", "TEXT" to "Bridge on Pyay Road is down"), received)
        // lat is nullable on a message; the SOS carries the latitude it was sent with, compared
        // with no tolerance.
        assertEquals(16.8409, bo.messages.first().lat!!, 0.0)

        // History is kept on the phone and read back by a new manager; clearing empties it.
        val again = DisasterMeshManager(Phone(app, "bo"))
        // This manager is never started, yet it reads the same messages in the same order from the
        // bo- preferences.
        assertEquals(received, again.messages.map { it.type to it.text })
        again.clearHistory()
        // A further manager on the same files sees nothing, so clearHistory emptied the stored
        // history and not only its own list.
        assertTrue(DisasterMeshManager(Phone(app, "bo")).messages.isEmpty())

        // Stopping one phone ends the connection on both sides.
        aye.stop()
        // Delivering the stop needs the looper to run before either side is checked.
        idle()
        assertFalse(aye.active)
        assertTrue(aye.peers.isEmpty())
        assertTrue(bo.peers.isEmpty())
        // Once its only peer is gone, the status goes back to searching with a count of 0.
        assertEquals("Searching · 0 connected", bo.status)
    }

    @Test
    fun aMessageRelayedAroundThreePhonesIsShownOnceOnEach() {
        val aye = phone("Aye")
        val bo = phone("Bo")
        val cho = phone("Cho")
        idle()
        // All three phones connect to one another, so each has two peers.
        assertEquals(2, aye.peers.size)
        // Each phone relays what it gets to its other peers; the copies that come back are dropped.
        aye.sendSignal("Aye", "Need water and food")
        idle()
        // Exactly one message on each phone, the sender included, shows that relayed copies
        // returning to a phone are not stored again.
        listOf(aye, bo, cho).forEach { assertEquals(1, it.messages.size) }

        cho.stop()
        idle()
        // After the third phone stops, the second phone is the first phone's only peer.
        assertEquals(setOf("Bo"), aye.peers.values.toSet())
    }
}
