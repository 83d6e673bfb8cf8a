/*
 * Wraps authenticated JSON calls to the care backend with session checks, token-expiry refresh,
 * account-switch detection and an offline cache fallback. Every read and write except care
 * submissions passes through call, which reads the token and member from secure preferences, sends
 * the request and caches successful reads by path. Thin wrappers build paths with URL-encoded ids.
 * Care submissions and drafts go through RequestQueue instead.
 */
package com.example.onehealth.facilities

import android.content.Context
import android.content.SharedPreferences
import com.example.onehealth.auth.AccountRepository
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.CareApiException
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.core.sync.OfflineCache
import com.example.onehealth.core.sync.QueuedRequest
import com.example.onehealth.core.sync.RequestQueue
import com.example.onehealth.notifications.TeamIncomingAlerts
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONObject

class ServiceRepository(private val context: Context) {
    private val preferences: SharedPreferences = SecureBackendPreferences.get(context)

    /**
     * Reads of these blood and emergency paths are never answered from cache after a failure; the
     * error is rethrown.
     */
    private fun requiresLiveData(path: String): Boolean =
        path == "/api/blood/nearby-requests" ||
            path == "/api/blood/requests" ||
            path.startsWith("/api/blood/requests/") ||
            path == "/api/blood/offers" ||
            path.startsWith("/api/blood/offers/") ||
            path == "/api/emergency/requests" ||
            path.startsWith("/api/emergency/requests/")

    suspend fun call(path: String, body: JSONObject? = null): JSONObject {
        val token = preferences.getString("token", "").orEmpty()
        // Since && binds tighter than ||, any path needs a token, while blood, care and emergency
        // paths also need a non-blank member.
        if (token.isBlank() || path.startsWith("/api/blood/") && preferences.getString("member", "").isNullOrBlank() || path.startsWith("/api/care/") && preferences.getString("member", "").isNullOrBlank() || path.startsWith("/api/emergency/") && preferences.getString("member", "").isNullOrBlank()) throw IllegalStateException("Sign in from Profile first.")
        val tokenExpires = preferences.getLong("tokenExpires", 0)
        // Refreshes only when expiry lies in the future and under 604,800,000 ms (seven days)
        // away. A stored 0 or a past expiry skips it. Two days left triggers a refresh.
        if (tokenExpires > System.currentTimeMillis() && tokenExpires - System.currentTimeMillis() < 7L * 24L * 60L * 60L * 1_000L) try {
            val refreshed = CareApi.request(preferences.getString("url", "").orEmpty(), "/api/account/refresh", JSONObject(), token)
            // The new expiry is stored only if the token is still the one sent, so a sign-in
            // during the refresh keeps its own expiry.
            if (preferences.getString("token", "") == token) preferences.edit().putLong("tokenExpires", refreshed.getLong("expires")).commit()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; any other refresh failure is
            // ignored.
            throw error
        } catch (_: Exception) {
            // A failed refresh keeps the current token.
        }
        // The owner is captured before sending and compared afterwards to detect an account switch
        // during the call.
        val owner = RequestQueue.owner(context)
        val cache = OfflineCache(context)
        val base = ServerConfig.url(context)
        suspend fun current() = CareApi.request(base, path, body, token)
        try {
            val result = current()
            // A result fetched for a previous account is neither cached nor returned.
            if (owner != RequestQueue.owner(context)) throw IllegalStateException("Account changed. Please reopen this screen.")
            // Only bodiless reads are cached, keyed by the full path including its query string.
            if (body == null) cache.put(path, result)
            return result
        } catch (error: CareApiException) {
            // The session is cleared only if the stored token is still the one that got the 401.
            if (error.statusCode == 401 && preferences.getString("token", "") == token) AccountRepository(context).clearSession()
            // Server errors, timeouts and rate limits may be answered from cache.
            val retryable = error.statusCode >= 500 || error.statusCode in listOf(408, 429)
            if (body == null && retryable && owner == RequestQueue.owner(context) && !requiresLiveData(path)) cache.get(path)?.let { return it }
            throw error
        } catch (error: IOException) {
            // Writes and calls that outlived an account switch rethrow I/O errors without
            // consulting the cache.
            if (body != null || owner != RequestQueue.owner(context)) throw error
            if (!requiresLiveData(path)) cache.get(path)?.let { return it }
            throw error
        }
    }
    suspend fun nearby(service: String, lat: Double, lng: Double) = call("/api/care/nearby?lat=$lat&lng=$lng&service=${URLEncoder.encode(service, "UTF-8")}")
    suspend fun requests() = call("/api/care/requests")
    suspend fun request(id: String) = call("/api/care/requests/${URLEncoder.encode(id, "UTF-8")}")
    suspend fun cancel(id: String, version: Int) = call("/api/care/requests/${URLEncoder.encode(id, "UTF-8")}/cancel", JSONObject().put("version", version))
    suspend fun emergencyRequests() = call("/api/emergency/requests")
    suspend fun emergencyRequest(id: String) = call("/api/emergency/requests/${URLEncoder.encode(id, "UTF-8")}")
    suspend fun cancelEmergency(id: String) = call("/api/emergency/requests/${URLEncoder.encode(id, "UTF-8")}/cancel", JSONObject())
    suspend fun confirmEmergency(passcode: String) = call("/api/device/account/verify-password", JSONObject().put("password", passcode))
    suspend fun teamApplication(body: JSONObject) = call("/api/emergency/team-applications", body)
    suspend fun myTeamApplications() = call("/api/emergency/team-applications/mine")
    suspend fun submitEmergency(body: JSONObject): JSONObject {
        val id = body.optString("clientId")
        // The client id is recorded before sending, then recorded again with the server-assigned
        // id once the call succeeds.
        TeamIncomingAlerts.recordOwn(context, id)
        val response = call("/api/emergency/requests", body)
        TeamIncomingAlerts.recordOwn(context, id, response.optString("id"))
        return response
    }

    /**
     * getString throws if clientId is absent, so callers must set it.
     */
    suspend fun submit(body: JSONObject): QueuedRequest = RequestQueue(context).submit(body.optString("service"), "/api/care/requests", body, body.getString("clientId"))
    suspend fun saveDraft(body: JSONObject): QueuedRequest = RequestQueue(context).enqueue(body.optString("service"), "/api/care/requests", body, body.getString("clientId"), true)
    suspend fun location() = call("/api/care/location")
    suspend fun saveLocation(lat: Double, lng: Double, address: String) = call("/api/care/location", JSONObject().put("lat", lat).put("lng", lng).put("address", address))
}
