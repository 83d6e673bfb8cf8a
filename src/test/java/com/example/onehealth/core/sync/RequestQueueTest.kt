/*
 * Tests the RequestQueue, which keeps each form as a row under a client id and moves it through
 * the states PENDING_SYNC, SYNCED and FAILED as it is sent to the backend. Before each test, a
 * fresh account signs in and all scheduled work is cancelled. Each test then drives the queue
 * directly or through the scheduled worker. It blocks on await until the row reaches the expected
 * state, then checks that row's receipt, error or attempt count.
 */
package com.example.onehealth.core.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.await
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.startBackend
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestQueueTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun signIn() = runBlocking {
        // The username gets a random hex suffix, so every test registers a new account on the same
        // backend and never collides with an earlier registration.
        AccountRepository(context).signIn(startBackend(), "register", "queue-" + BackendServer.randomHex(4), "secret1", "Queue Tester", "09123456789")
        // The sync runs that signing in scheduled are stopped: each test sends, or schedules, its own.
        WorkManager.getInstance(context).cancelAllWork().result.get()
        // JUnit 4 only accepts a void @Before method. Ending the runBlocking block on Unit keeps
        // the function's return type Unit instead of the operation state that get() returns.
        Unit
    }

    @Test
    fun savedFormIsSentAndMarkedSyncedByTheServersReceiptId() = runBlocking {
        val queue = RequestQueue(context)
        // This queue keeps its default scheduleWork, so saving the form is enough to get it sent;
        // the test never calls a send method itself.
        queue.customForm("form-1", JSONObject().put("clientId", "form-1").put("patient", "Daw Mya").put("blood", "O+"))
        val row = queue.await("form-1", "SYNCED")
        assertTrue(JSONObject(row.receipt).getString("id").startsWith("REC-"))
        assertFalse(queue.drain())
    }

    @Test
    fun scheduledWorkerSendsWhatIsWaiting() = runBlocking {
        // An empty scheduleWork stops enqueue from scheduling anything, so the row waits until
        // RequestQueue.schedule below starts the worker that sends it.
        val queue = RequestQueue(context, scheduleWork = {})
        val body = JSONObject().put("type", "donor").put("consent", true).put("payload", JSONObject().put("name", "Daw Khin"))
        queue.enqueue("Donor interest", "/api/device/records", body, "form-4")
        RequestQueue.schedule(context)
        assertTrue(JSONObject(queue.await("form-4", "SYNCED").receipt).getString("id").startsWith("REC-"))
    }

    @Test
    fun unreachableServerLeavesTheRowQueuedAndRetrySendsIt() = runBlocking {
        val queue = RequestQueue(context, scheduleWork = {})
        val body = JSONObject().put("type", "donor").put("consent", true).put("payload", JSONObject().put("name", "U Aung"))
        queue.enqueue("Donor interest", "/api/device/records", body, "form-2")
        // syncOne takes the sender as a lambda. This one throws IOException as a refused
        // connection would, which leaves the row PENDING_SYNC with a waiting message rather than
        // FAILED.
        queue.syncOne("form-2") { _, _, _, _ -> throw IOException("connection refused") }
        assertEquals("Waiting for connection", queue.await("form-2", "PENDING_SYNC").error)
        // retry goes through the queue's own sender, so this time the row reaches the backend.
        queue.retry("form-2")
        assertTrue(JSONObject(queue.await("form-2", "SYNCED").receipt).getString("id").startsWith("REC-"))
    }

    @Test
    fun refusedRowIsFailedAndCanBeRetriedOrDeleted() = runBlocking {
        val queue = RequestQueue(context, scheduleWork = {})
        val body = JSONObject().put("type", "requester").put("consent", false).put("payload", JSONObject().put("patient", "Daw Hla"))
        // The backend refuses a record without consent, so the row ends FAILED with the server's
        // message as its error.
        queue.submit("Blood Request", "/api/device/records", body, "form-3")
        assertEquals("Consent is required to send this form.", queue.await("form-3", "FAILED").error)
        queue.retry("form-3")
        // The retry sends the same body, is refused again, and the attempt count goes from 1 to 2.
        assertEquals(2, queue.await("form-3", "FAILED").attempts)
        assertTrue(queue.deleteFailed("form-3"))
        // After deleteFailed the row is gone, so get returns null.
        assertNull(queue.get("form-3"))
    }
}
