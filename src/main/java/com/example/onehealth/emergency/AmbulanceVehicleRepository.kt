/*
 * Keeps an ambulance vehicle's backend session in secure preferences: a token plus a flag saying
 * the password must be changed. login stores both, and registers the vehicle for push
 * notifications only when no change is required. change clears the flag and then registers. call
 * sends the stored token with each request. logout clears local state even if the server call
 * throws.
 */
package com.example.onehealth.emergency

import android.content.Context
import android.content.SharedPreferences
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.CareApiException
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.notifications.NotificationPushRegistrar
import org.json.JSONObject

class AmbulanceVehicleRepository(private val context: Context) {
    private val prefs: SharedPreferences = SecureBackendPreferences.get(context)

    /**
     * A missing or blank stored token both count as signed out.
     */
    fun signedIn() = !prefs.getString("vehicleToken", "").isNullOrBlank()
    fun needsChange() = prefs.getBoolean("vehicleMustChange", false)

    // An expired or revoked token (401) drops the stored session before rethrowing.
    suspend fun call(path: String, b: JSONObject? = null): JSONObject =
        try {
            CareApi.request(ServerConfig.url(context), path, b, prefs.getString("vehicleToken", "").orEmpty())
        } catch (e: CareApiException) {
            if (e.statusCode == 401) clear()
            throw e
        }

    suspend fun login(username: String, password: String): JSONObject {
        // An empty token is sent here because no session exists yet.
        val r = CareApi.request(
            ServerConfig.url(context),
            "/api/vehicle/login",
            JSONObject().put("username", username.trim()).put("password", password),
            ""
        )
        // commit writes synchronously and reports success, so check stops login before an unsaved
        // token reaches push registration.
        val saved = prefs.edit()
            .putString("vehicleToken", r.getString("token"))
            .putBoolean("vehicleMustChange", r.optBoolean("mustChangePassword"))
            .commit()
        check(saved) { "Check failed." }
        if (!r.optBoolean("mustChangePassword")) NotificationPushRegistrar.registerVehicle(context, r.getString("token"))
        return r
    }

    suspend fun change(current: String, next: String) {
        call("/api/vehicle/change-password", JSONObject().put("currentPassword", current).put("newPassword", next))
        prefs.edit().putBoolean("vehicleMustChange", false).apply()
        // Uses the token that login stored, since change returns nothing new.
        NotificationPushRegistrar.registerVehicle(context, prefs.getString("vehicleToken", "").orEmpty())
    }

    suspend fun logout() {
        try {
            call("/api/vehicle/logout", JSONObject())
        } finally {
            clear()
            NotificationPushRegistrar.ensureRegistered(context)
        }
    }

    private fun clear() {
        prefs.edit().remove("vehicleToken").remove("vehicleMustChange").commit()
    }
}
