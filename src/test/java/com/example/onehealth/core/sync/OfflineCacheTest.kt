/*
 * Checks that ServiceRepository answers a repeated call from its saved copy once the backend is
 * unreachable, but only for paths it caches. A fresh account is registered on the local backend
 * first, so calls are made as a signed-in user. The saved backend URL is then pointed at a closed
 * port.
 */
package com.example.onehealth.core.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.facilities.ServiceRepository
import com.example.onehealth.startBackend
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineCacheTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun lastAnswerIsServedWhileTheServerIsDown(): Unit = runBlocking {
        // The random hex suffix gives each run its own login, so registration does not clash with
        // an existing account.
        AccountRepository(context).signIn(startBackend(), "register", "cache-" + BackendServer.randomHex(4), "secret1", "Cache Tester", "09123456789")
        val repository = ServiceRepository(context)
        val live = repository.call("/api/device/account/linked-identities")
        // The server can no longer be reached: the saved address now names a port nothing listens on.
        val closedPort = ServerSocket(0).use { it.localPort }
        // commit() writes at once, so the next call already goes to the dead address.
        SecureBackendPreferences.get(context).edit().putString("url", "https://localhost:$closedPort").commit()
        // The cached answer must match the live one as text.
        assertEquals(live.toString(), repository.call("/api/device/account/linked-identities").toString())
        // Live-only data is never answered from the cache.
        assertThrows(IOException::class.java) { runBlocking { repository.call("/api/emergency/requests") } }
    }
}
