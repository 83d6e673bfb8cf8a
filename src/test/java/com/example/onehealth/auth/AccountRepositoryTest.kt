/*
 * Tests AccountRepository directly against a local backend: registration, sign-in and sign-out,
 * renewal of a session near expiry, and the account's limit of two signed-in devices. Each
 * instance uses a username with a random hex suffix. A different phone is modelled by setting the
 * Android ID in Settings.Secure and clearing the local session. Session state is checked through
 * SecureBackendPreferences, where the token, member, device ID and expiry are read back after
 * sign-in.
 */
package com.example.onehealth.auth

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.example.onehealth.backend.BackendServer
import com.example.onehealth.core.network.CareApiException
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.startBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val preferences = SecureBackendPreferences.get(context)
    private val accounts = AccountRepository(context)
    private lateinit var server: String
    /**
     * A random suffix gives each test a username that no other registration on the backend has
     * used.
     */
    private val username = "member-" + BackendServer.randomHex(4)

    @Before
    fun start() {
        server = startBackend()
    }

    private fun signIn(action: String, password: String = "secret12") =
        runBlocking { accounts.signIn(server, action, username, password, "Su Su", "09123456789") }

    /** Another phone: its own Android ID and none of this one's session. */
    private fun phone(androidId: String) {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        accounts.clearSession()
    }

    /**
     * Lists devices with the username and password rather than a session, so it also works after
     * sign-out.
     */
    private fun devices() = runBlocking { accounts.accountDevices(username, "secret12") }.getJSONArray("items")

    @Test
    fun registerSignInRefreshAndSignOut() = runBlocking {
        signIn("register")
        accounts.signOut()
        assertFalse(accounts.isSignedIn())

        assertEquals(username, signIn("login").getString("username"))
        assertTrue(accounts.isSignedIn())
        // A refused sign-in shows the server's text and leaves the session as it was.
        val refused = assertThrows(CareApiException::class.java) { signIn("login", "wrongpass") }
        assertEquals("Wrong username or password.", refused.message)
        // The failed login did not clear the existing session.
        assertTrue(accounts.isSignedIn())

        // Under 7 days left: restoring the session renews it with the server.
        val nearExpiry = System.currentTimeMillis() + 60 * 60 * 1000
        preferences.edit().putLong("tokenExpires", nearExpiry).commit()
        assertTrue(accounts.restoreSavedSession())
        // The renewed expiry lies more than 7 days past the old one, so the server granted a fresh
        // term rather than keeping the old expiry.
        assertTrue(preferences.getLong("tokenExpires", 0L) > nearExpiry + 7L * 24 * 60 * 60 * 1000)

        // Signing out ends the session on the server too: no device stays signed in.
        accounts.signOut()
        assertFalse(accounts.isSignedIn())
        // The listing needs no session, and its empty result shows sign-out also removed this
        // device on the server.
        assertEquals(0, devices().length())
    }

    @Test
    fun thirdDeviceIsRefusedUntilOneIsRevoked() = runBlocking {
        phone("a1a1a1a1a1a1a1a1")
        signIn("register")
        // The same phone signing in again keeps its place.
        phone("a1a1a1a1a1a1a1a1")
        signIn("login")
        // Phone A's token, member and device ID are kept: the device ID is used for the revoke and
        // the others to put its session back later.
        val phoneA = listOf("token", "member", "deviceId").map { preferences.getString(it, "") }
        phone("b2b2b2b2b2b2b2b2")
        signIn("login")
        assertEquals(2, devices().length())

        phone("c3c3c3c3c3c3c3c3")
        // A third Android ID is refused, and the message names the two-device limit.
        val refused = assertThrows(CareApiException::class.java) { signIn("login") }
        assertTrue(refused.message, refused.message!!.contains("2 devices"))
        assertFalse(accounts.isSignedIn())

        // Device labels start with the username and a slash.
        assertTrue(devices().getJSONObject(0).getString("label").startsWith("$username / "))
        accounts.revokeAccountDevice(username, "secret12", phoneA[2]!!)
        signIn("login")
        assertTrue(accounts.isSignedIn())

        // Phone A, revoked, is signed out when it next restores its session.
        preferences.edit().putString("token", phoneA[0]).putString("member", phoneA[1]).putLong("tokenExpires", 0L).commit()
        assertFalse(accounts.restoreSavedSession())
        assertFalse(accounts.isSignedIn())
    }
}
