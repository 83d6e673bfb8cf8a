package com.example.onehealth.emergency

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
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
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(file: String, mode: Int): SharedPreferences = super.getSharedPreferences("$name-$file", mode)
    }

    private val started = mutableListOf<DisasterMeshManager>()

    private fun phone(name: String) = DisasterMeshManager(Phone(app, name.lowercase())).also { it.start(name); started += it }

    // The stand-in's network is one per process: no phone of a test stays in it for the next.
    @After
    fun stopAll() = started.forEach { it.stop() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun twoPhonesConnectAndRelayTextAndSosWithTheirHistory() {
        val aye = phone("Aye")
        val bo = phone("Bo")
        idle()
        assertEquals(listOf("Bo"), aye.peers.values.toList())
        assertEquals(listOf("Aye"), bo.peers.values.toList())
        assertEquals("Connected to 1 nearby device(s)", bo.status)

        aye.sendText("Aye", "Bridge on Pyay Road is down")
        aye.sendSos("Aye", "SOS: trapped", 16.8409, 96.1735)
        idle()
        val received = bo.messages.map { it.type to it.text }
        assertEquals(listOf("SOS" to "SOS: trapped", "TEXT" to "Bridge on Pyay Road is down"), received)
        assertEquals(16.8409, bo.messages.first().lat!!, 0.0)

        // History is kept on the phone and read back by a new manager; clearing empties it.
        val again = DisasterMeshManager(Phone(app, "bo"))
        assertEquals(received, again.messages.map { it.type to it.text })
        again.clearHistory()
        assertTrue(DisasterMeshManager(Phone(app, "bo")).messages.isEmpty())

        // Stopping one phone ends the connection on both sides.
        aye.stop()
        idle()
        assertFalse(aye.active)
        assertTrue(aye.peers.isEmpty())
        assertTrue(bo.peers.isEmpty())
        assertEquals("Searching · 0 connected", bo.status)
    }

    @Test
    fun aMessageRelayedAroundThreePhonesIsShownOnceOnEach() {
        val aye = phone("Aye")
        val bo = phone("Bo")
        val cho = phone("Cho")
        idle()
        assertEquals(2, aye.peers.size)
        // Each phone relays what it gets to its other peers; the copies that come back are dropped.
        aye.sendSignal("Aye", "Need water and food")
        idle()
        listOf(aye, bo, cho).forEach { assertEquals(1, it.messages.size) }

        cho.stop()
        idle()
        assertEquals(setOf("Bo"), aye.peers.values.toSet())
    }
}
