/*
 * Manages the device's account session with the care server: password or OAuth sign-in and
 * registration, restoring and ending a saved session, and account-management calls. Session state
 * lives in SecureBackendPreferences under keys such as token, tokenExpires, member and url.
 * isSignedIn and restoreSavedSession read these keys, clearSession removes them, and
 * saveAuthResult writes the token, device id, expiry and server url. Both sign-in paths build
 * their body through withDeviceIdentity, call CareApi.request and then pass the response to
 * saveAuthResult. Most authenticated calls read the stored token first and fail through error when
 * it is blank.
 */
package com.example.onehealth.auth

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.CareApiException
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.core.sync.OfflineCache
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.profile.MemberSyncManager
import com.example.onehealth.profile.MembershipStore
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException

class AccountRepository(private val context: Context) {
    /**
     * One preference store backs every method here, so a key written by saveAuthResult is what
     * isSignedIn and restoreSavedSession read back.
     */
    private val preferences = SecureBackendPreferences.get(context)

    // Adds a hashed device key when the Android ID looks usable, and always the device name.
    private fun withDeviceIdentity(payload: JSONObject): JSONObject {
        // A failed lookup becomes null and then an empty string, which fails the regex, so no key
        // is added. Lowercasing first lets an uppercase hex ID still match.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, "android_id")
        }.getOrNull().orEmpty().trim().lowercase(Locale.ROOT)
        // Placeholder IDs are not unique to a device, so they get no key.
        if (Regex("[a-f0-9]{16}").matches(androidId) &&
            androidId != "0000000000000000" &&
            androidId != "9774d56d682e549c"
        ) {
            // Only a SHA-256 hash of the prefixed ID is sent. Masking each byte with 0xff keeps
            // negative bytes as two hex digits, giving a 64-character digest.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("onehealth-device-v1:$androidId".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            payload.put("deviceKey", "android-v1:$digest")
        }
        return payload.put("deviceName", deviceName())
    }

    private fun deviceName(): String {
        val maker = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // Case-insensitive de-duplication drops a repeated part, so maker "Google" and model
        // "Pixel 7" give "Google Pixel 7", while "samsung" and "Samsung" give just "samsung".
        val name = listOf(maker, model)
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .joinToString(" ")
        // A blank result falls back to a fixed label, and any name is cut to 80 characters.
        return name.ifBlank { "Android device" }.take(80)
    }

    fun isSignedIn(): Boolean {
        val token = preferences.getString("token", "").orEmpty()
        val member = preferences.getString("member", "").orEmpty()
        val expiresAt = preferences.getLong("tokenExpires", 0L)
        // An expiry of 0 means none was stored, and the session then counts as valid.
        return token.isNotBlank() && member.isNotBlank() && (expiresAt == 0L || expiresAt > System.currentTimeMillis())
    }

    fun clearSession() {
        // commit writes synchronously, so a caller that checks isSignedIn right after sees the
        // cleared state. The server url is kept.
        preferences.edit()
            .remove("token")
            .remove("tokenExpires")
            .remove("member")
            .remove("username")
            .remove("registrationNumber")
            .remove("memberVersion")
            .remove("deviceId")
            .commit()
    }

    suspend fun restoreSavedSession(): Boolean {
        val token = preferences.getString("token", "").orEmpty()
        val cachedMember = preferences.getString("member", "").orEmpty()
        if (token.isBlank() || cachedMember.isBlank()) return false
        val expiresAt = preferences.getLong("tokenExpires", 0L)
        // The range treats a positive expiry at or before now as expired, and skips 0 because it
        // means no expiry was stored.
        if (expiresAt in 1..System.currentTimeMillis()) {
            clearSession()
            return false
        }

        MembershipStore.restoreCachedName(context)
        MemberSyncManager.schedule(context)
        // A refresh is tried when under 7 days (604,800,000 ms) remain. runCatching swallows any
        // failure, so the old expiry stays and the restore goes on.
        if (expiresAt > 0L && expiresAt - System.currentTimeMillis() < 7L * 24 * 60 * 60 * 1000) {
            runCatching {
                val base = preferences.getString("url", "").orEmpty()
                val refreshed = CareApi.request(base, "/api/account/refresh", JSONObject(), token)
                preferences.edit().putLong("tokenExpires", refreshed.getLong("expires")).commit()
            }
        }
        // A fetched profile gives true, and a 401 clears the session and gives false. Any other
        // API or network error still gives true, so the cached session stays usable offline.
        return try {
            val profile = CareApi.request(ServerConfig.url(context), "/api/device/profile", token = token)
            MembershipStore.accept(context, profile)
            OfflineCache(context).put("/api/device/profile", profile)
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expired: CareApiException) {
            if (expired.statusCode == 401) {
                clearSession()
                false
            } else true
        } catch (_: Exception) {
            true
        }
    }

    suspend fun signOut() {
        val token = preferences.getString("token", "").orEmpty()
        val base = preferences.getString("url", "").orEmpty()
        // The logout call is skipped when no token or server url is stored.
        try {
            if (token.isNotBlank() && base.isNotBlank()) {
                CareApi.request(base, "/api/device/account/logout", JSONObject(), token)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // The local session is cleared even when the server call fails.
        } finally {
            // This runs on every path, including cancellation, because finally completes before
            // the cancellation is rethrown.
            clearSession()
        }
    }

    /**
     * A signed-out caller gets the provider list with an empty token. An IOException causes
     * exactly one immediate retry, and that retry's failure propagates.
     */
    suspend fun accountConnections(): JSONObject {
        val authenticated = isSignedIn()
        val token = if (authenticated) preferences.getString("token", "").orEmpty() else ""
        val base = ServerConfig.url(context)
        val path = if (authenticated) "/api/device/account/linked-identities" else "/api/account/providers"
        return try {
            CareApi.request(base, path, token = token)
        } catch (network: IOException) {
            CareApi.request(base, path, token = token)
        }
    }

    suspend fun startSocialLink(provider: String): String {
        val token = preferences.getString("token", "").orEmpty()
        if (token.isBlank()) error("Sign in to OneHealth first.")
        // getString throws a JSONException when the response has no url field.
        return CareApi.request(
            ServerConfig.url(context),
            "/api/device/account/oauth/start",
            JSONObject().put("provider", provider),
            token,
        ).getString("url")
    }

    suspend fun startSocialSignIn(provider: String): String {
        val base = ServerConfig.url(context)
        val body = JSONObject().put("provider", provider)
        // Unlike signIn, this retry has no 409 recovery step.
        val result = try {
            CareApi.request(base, "/api/account/oauth/start", body)
        } catch (first: IOException) {
            // Retry against the same server with a growing delay.
            var lastIo: IOException = first
            var recovered: JSONObject? = null
            for (attempt in 1 until 4) {
                delay(attempt * 350L)
                try {
                    recovered = CareApi.request(base, "/api/account/oauth/start", body)
                    break
                } catch (retry: IOException) {
                    lastIo = retry
                }
            }
            // When all three retries fail, the last IOException is thrown rather than the first.
            recovered ?: throw lastIo
        }
        return result.getString("url")
    }

    suspend fun completeSocialSignIn(code: String): JSONObject {
        // The stored token is sent even when empty, and the result is saved against the server
        // from ServerConfig.
        val result = CareApi.request(
            ServerConfig.url(context),
            "/api/account/oauth/complete",
            withDeviceIdentity(JSONObject().put("code", code)),
            token = preferences.getString("token", "").orEmpty(),
        )
        saveAuthResult(result)
        return result.getJSONObject("member")
    }

    suspend fun unlinkSocial(provider: String) {
        val token = preferences.getString("token", "").orEmpty()
        if (token.isBlank()) error("Sign in to OneHealth first.")
        CareApi.request(
            ServerConfig.url(context),
            "/api/device/account/unlink-identity",
            JSONObject().put("provider", provider),
            token = token,
        )
    }

    private suspend fun saveAuthResult(
        result: JSONObject,
        base: String = ServerConfig.url(context),
    ): JSONObject {
        val token = result.getString("token")
        if (token.isBlank()) error("Server did not return an account token.")
        // These flags are read before anything is written. The last argument to accept is false
        // when the existing member is an active Pending Sync registration or has local changes
        // marked membershipDirty.
        val existingMember = MembershipStore.donor(context)
        val registrationPending = existingMember.optBoolean("active") &&
            existingMember.optString("status") == "Pending Sync"
        val hasUnsyncedProfileChanges = MembershipStore.local(context).getBoolean("membershipDirty", false)
        // The values stored come from the response. A missing token, deviceId or expires field
        // throws before anything is written.
        preferences.edit()
            .putString("url", base)
            .putString("token", result.getString("token"))
            .putString("deviceId", result.getString("deviceId"))
            .putLong("tokenExpires", result.getLong("expires"))
            .apply {
                // Never report success after a failed write.
                if (!commit()) error("Could not save your sign-in. Please try again.")
            }
        // Member handling, sync and the queue drain run only after the commit succeeds, so a
        // failed write stops before any of them.
        val member = result.getJSONObject("member")
        MembershipStore.accept(context, member, !registrationPending && !hasUnsyncedProfileChanges)
        OfflineCache(context).put("/api/device/profile", member)
        MemberSyncManager.schedule(context)
        MemberSyncManager.trigger(context)
        MemberSyncManager.syncNow(context)
        RequestQueue(context).apply {
            resumeAuthenticated()
            drain()
        }
        return member
    }

    suspend fun signIn(
        server: String,
        action: String,
        username: String,
        password: String,
        name: String,
        phone: String,
    ): JSONObject {
        // Any other action throws IllegalArgumentException, because the action is used as a path
        // segment.
        require(action == "login" || action == "register")
        // The normalized base goes to saveAuthResult, so the stored url is the server signed into,
        // not the one in ServerConfig.
        val base = CareApi.baseUrl(server)
        val body = withDeviceIdentity(
            JSONObject()
                .put("username", username)
                .put("password", password)
                .put("name", name)
                .put("phone", phone)
        )
        // Any stored token is sent along with the credentials, and it may be empty.
        val token = preferences.getString("token", "").orEmpty()
        val path = "/api/account/$action"

        // The same body, device identity included, is reused for every attempt and for the
        // fallback login.
        suspend fun requestAt(target: String): JSONObject = CareApi.request(target, path, body, token)

        // An account that already exists on the target server is signed in instead of registered.
        suspend fun recoverAt(target: String): JSONObject =
            try {
                requestAt(target)
            } catch (apiError: CareApiException) {
                if (action != "register" || apiError.statusCode != 409) throw apiError
                CareApi.request(target, "/api/account/login", body, token)
            }

        val result = try {
            requestAt(base)
        } catch (first: IOException) {
            // Retry against the same server with a growing delay.
            var lastIo: IOException = first
            var recovered: JSONObject? = null
            // There are three more attempts, after waits of 350, 700 and 1050 ms (2.1 s in
            // total). Only IOException is retried.
            for (attempt in 1 until 4) {
                delay(attempt * 350L)
                try {
                    // The 409 sign-in recovery runs only in these retries. A 409 from the first
                    // attempt propagates unchanged.
                    recovered = recoverAt(base)
                    break
                } catch (retry: IOException) {
                    lastIo = retry
                }
            }
            recovered ?: throw lastIo
        }
        return saveAuthResult(result, base)
    }

    suspend fun accountDevices(username: String, password: String): JSONObject {
        // Only the username is trimmed. The password is sent exactly as typed.
        val body = JSONObject().put("username", username.trim()).put("password", password)
        return CareApi.request(ServerConfig.url(context), "/api/account/devices", body)
    }

    suspend fun revokeAccountDevice(username: String, password: String, deviceId: String): JSONObject {
        val body = JSONObject().put("username", username.trim()).put("password", password).put("deviceId", deviceId)
        return CareApi.request(ServerConfig.url(context), "/api/account/devices/revoke", body)
    }

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        // The length check runs before the token check, so a short password fails without any
        // network call.
        require(newPassword.length >= 6) { "New password must be at least 6 characters." }
        val token = preferences.getString("token", "").orEmpty()
        if (token.isBlank()) error("Sign in to OneHealth first.")
        CareApi.request(
            ServerConfig.url(context),
            "/api/device/account/change-password",
            JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword),
            token,
        )
    }

    suspend fun resetPasswordFromSignedInProfile(username: String, phone: String, newPassword: String) {
        // As with changePassword, a short password fails before any request, and the call also
        // needs a stored token.
        require(newPassword.length >= 6) { "New password must be at least 6 characters." }
        val token = preferences.getString("token", "").orEmpty()
        if (token.isBlank()) error("Sign in to OneHealth first.")
        CareApi.request(
            ServerConfig.url(context),
            "/api/device/account/reset-password",
            JSONObject().put("username", username).put("phone", phone).put("newPassword", newPassword),
            token = token,
        )
    }
}
