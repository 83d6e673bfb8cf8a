/*
 * Sends this device's Firebase messaging token to the backend so push notifications reach either a
 * vehicle session or a member session. A stored vehicle token wins: ensureRegistered and register
 * route to the vehicle endpoint and stop there. Otherwise a stored member token is required, and a
 * team token, when present, goes along as a header. All network work runs on one shared IO scope,
 * and each request sits inside runCatching, so its result and any failure are discarded.
 */
package com.example.onehealth.notifications

import android.content.Context
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object NotificationPushRegistrar {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later registrations
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun ensureRegistered(context: Context) {
        val app = context.applicationContext
        val secure = SecureBackendPreferences.get(app)
        val vehicleToken = secure.getString("vehicleToken", "").orEmpty()
        if (vehicleToken.isNotBlank()) {
            registerVehicle(app, vehicleToken)
            return
        }
        val memberToken = secure.getString("token", "").orEmpty()
        if (memberToken.isBlank()) return
        // runCatching only guards getting the token task; the listener fires later and only on
        // success, so a failed token fetch does nothing.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (token.isNotBlank()) register(app, token)
            }
        }
    }

    fun registerTeam(context: Context, rawTeamToken: String) {
        val app = context.applicationContext
        val secure = SecureBackendPreferences.get(app)
        val memberToken = secure.getString("token", "").orEmpty()
        // Both tokens are required, and rawTeamToken is passed straight to the request rather than
        // the stored teamToken.
        if (memberToken.isBlank() || rawTeamToken.isBlank()) return
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (token.isNotBlank()) registerResolved(app, token, memberToken, rawTeamToken)
            }
        }
    }

    fun registerVehicle(context: Context, rawVehicleToken: String) {
        val app = context.applicationContext
        if (rawVehicleToken.isBlank()) return
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                scope.launch {
                    runCatching {
                        CareApi.request(
                            ServerConfig.url(app),
                            "/api/vehicle/push-token",
                            JSONObject().put("token", token),
                            rawVehicleToken,
                        )
                    }
                }
            }
        }
    }

    /**
     * Takes a token already in hand and applies the same vehicle-first precedence as
     * ensureRegistered.
     */
    fun register(context: Context, fcmToken: String) {
        val app = context.applicationContext
        val secure = SecureBackendPreferences.get(app)
        val vehicleToken = secure.getString("vehicleToken", "").orEmpty()
        if (vehicleToken.isNotBlank()) {
            registerVehicle(app, vehicleToken)
            return
        }
        val memberToken = secure.getString("token", "").orEmpty()
        val teamToken = secure.getString("teamToken", "").orEmpty()
        if (memberToken.isBlank() || fcmToken.isBlank()) return
        registerResolved(app, fcmToken, memberToken, teamToken)
    }

    private fun registerResolved(
        app: Context,
        fcmToken: String,
        memberToken: String,
        teamToken: String,
    ) {
        scope.launch {
            runCatching {
                // The X-Team-Token header is added only when a team token is non-blank; appVersion
                // falls back to an empty string if the package lookup throws or versionName is
                // null.
                CareApi.request(
                    ServerConfig.url(app),
                    "/api/notifications/push-token",
                    JSONObject()
                        .put("token", fcmToken)
                        .put("appVersion", runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "" }.getOrDefault("")),
                    memberToken,
                    if (teamToken.isBlank()) emptyMap() else mapOf("X-Team-Token" to teamToken),
                )
            }
        }
    }
}
