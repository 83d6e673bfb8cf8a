/*
 * Keeps an Emergency Team sign-in session in secure shared preferences and wraps the team's
 * backend endpoints as suspend calls. Every endpoint goes through call, which attaches the stored
 * token unless the call is unauthenticated, refuses to run without a token, and wipes the stored
 * session when the server answers 401. login must succeed before any authenticated call. It stores
 * the token, expiry, identity and must-change-password flag, then binds push notifications to that
 * token. logout and clear remove those same four keys.
 */
package com.example.onehealth.emergency

import android.content.Context
import android.content.SharedPreferences
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.CareApiException
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.notifications.NotificationPushRegistrar
import java.net.URLEncoder
import org.json.JSONObject

internal class EmergencyTeamRepository(private val context: Context) {
    private val prefs: SharedPreferences = SecureBackendPreferences.get(context)

    fun signedIn() = !prefs.getString("teamToken", "").isNullOrBlank()
    fun needsPasswordChange() = prefs.getBoolean("teamMustChange", false)
    private fun token() = prefs.getString("teamToken", "") ?: ""

    private suspend fun call(path: String, body: JSONObject? = null, authenticated: Boolean = true): JSONObject {
        val sessionToken = if (authenticated) token() else ""
        // When authentication is required and no token is stored, this throws
        // IllegalStateException before any request is sent. Unauthenticated calls send an empty
        // token instead.
        check(!authenticated || sessionToken.isNotBlank()) { "Emergency Team sign in required." }
        return runCatching { CareApi.request(ServerConfig.url(context), path, body, sessionToken) }
            .getOrElse {
                // An expired or revoked session drops the stored sign-in.
                if (authenticated && it is CareApiException && it.statusCode == 401) clear()
                throw it
            }
    }

    suspend fun login(username: String, password: String) = call("/api/team/login", JSONObject()
        .put("username", username.trim()).put("password", password), false).also {
        // getString throws if the response has no token, so nothing is saved in that case. commit
        // writes synchronously and returns false on failure, which check turns into an exception,
        // so push registration only follows a saved session.
        check(prefs.edit().putString("teamToken", it.getString("token"))
            .putLong("teamExpires", it.optLong("expires"))
            .putString("teamIdentity", it.optJSONObject("team")?.toString() ?: "")
            .putBoolean("teamMustChange", it.optBoolean("mustChangePassword", false)).commit()) {
            "Could not save Emergency Team session."
        }
        NotificationPushRegistrar.registerTeam(context, it.getString("token"))
    }

    suspend fun session() = call("/api/team/session").also {
        // Only the must-change flag is refreshed here. The stored token and expiry stay as login
        // wrote them.
        prefs.edit().putBoolean("teamMustChange", it.optBoolean("mustChangePassword", false)).apply()
        token().takeIf(String::isNotBlank)?.let { sessionToken ->
            NotificationPushRegistrar.registerTeam(context, sessionToken)
        }
    }

    fun refreshPushBinding() {
        token().takeIf(String::isNotBlank)?.let { NotificationPushRegistrar.registerTeam(context, it) }
    }
    suspend fun forgotPassword(username: String) =
        call("/api/team/forgot-password", JSONObject().put("username", username.trim()), false)

    suspend fun changePassword(current: String, next: String) =
        call("/api/team/change-password", JSONObject().put("currentPassword", current).put("newPassword", next))
            .also { prefs.edit().putBoolean("teamMustChange", false).apply() }
    suspend fun logout() {
        // A failed server logout, whether offline or already expired, is swallowed so the local
        // session is always cleared. A 401 may already have cleared it inside call, and clearing
        // twice does no harm.
        runCatching { call("/api/team/logout", JSONObject()) }
        clear()
        // Once the team token is gone, push registration is handed back to ensureRegistered.
        NotificationPushRegistrar.ensureRegistered(context)
    }
    fun clear() {
        prefs.edit().remove("teamToken").remove("teamExpires").remove("teamIdentity")
            .remove("teamMustChange").commit()
    }

    suspend fun dashboard() = call("/api/team/dashboard")
    /**
     * For example, "incoming_transport" is sent as scope=incoming&service=Transportation, and
     * "incoming" as scope=incoming&service=Emergency. Any other scope, such as "active", is sent
     * encoded with no service filter.
     */
    suspend fun requests(scope: String) = call("/api/team/requests?scope=" +
        URLEncoder.encode(scope.takeUnless { it == "incoming_transport" } ?: "incoming", "UTF-8") +
        when (scope) {
            "incoming" -> "&service=Emergency"
            "incoming_transport" -> "&service=Transportation"
            else -> ""
        })
    /**
     * Ids are URL-encoded so that a slash or space in an id cannot change the request path.
     */
    suspend fun request(id: String) = call("/api/team/requests/" + URLEncoder.encode(id, "UTF-8"))
    suspend fun hospitals(id: String) = call("/api/team/hospitals?request=" + URLEncoder.encode(id, "UTF-8"))
    suspend fun availability(value: Boolean) = call("/api/team/availability", JSONObject().put("available", value))
    suspend fun responseHours(response24h: Boolean, from: String, until: String) =
        call("/api/team/response-hours", JSONObject().put("response24h", response24h)
            .put("responseFrom", from).put("responseUntil", until))
    suspend fun resourceAvailability(id: String, value: Boolean) = call(
        "/api/team/resources/" + URLEncoder.encode(id, "UTF-8") + "/availability",
        JSONObject().put("available", value))
    suspend fun accept(id: String) = call("/api/team/requests/" + URLEncoder.encode(id, "UTF-8") + "/accept", JSONObject())
    suspend fun decline(id: String) = call("/api/team/requests/" + URLEncoder.encode(id, "UTF-8") + "/decline", JSONObject())
    suspend fun cancel(id: String, reason: String) =
        call("/api/team/requests/" + URLEncoder.encode(id, "UTF-8") + "/cancel", JSONObject().put("reason", reason))
    /**
     * destinationHospital is only added to the body when a non-blank hospital is given.
     */
    suspend fun status(id: String, status: String, hospital: String = "") =
        call("/api/team/requests/" + URLEncoder.encode(id, "UTF-8") + "/status", JSONObject().put("status", status)
            .apply { if (hospital.isNotBlank()) put("destinationHospital", hospital) })
    suspend fun position(id: String, lat: Double, lng: Double) =
        call("/api/team/requests/" + URLEncoder.encode(id, "UTF-8") + "/position", JSONObject().put("lat", lat).put("lng", lng))
}
