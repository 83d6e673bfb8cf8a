/*
 * Decides whether a team-facing emergency request should raise a local notification, and raises it
 * at most once per team and request. Requests this device created are recorded through recordOwn
 * and filtered out by isOwn, and closed or already-assigned requests are skipped. Both reconcile,
 * which polls the incoming list, and receivePush, which refetches one pushed request, funnel into
 * notifyIncoming. Because of that, both paths share one set of already-notified keys in
 * SharedPreferences.
 */
package com.example.onehealth.notifications

import android.content.Context
import android.content.SharedPreferences
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object TeamIncomingAlerts {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("onehealth_team_alert_delivery", Context.MODE_PRIVATE)

    /**
     * Synchronized so that concurrent read-modify-write calls do not drop each other's ids. The
     * stored sets are copied before they are changed, because the set returned by getStringSet
     * must not be modified in place. Blank ids are ignored.
     */
    @Synchronized
    fun recordOwn(context: Context, clientId: String, requestId: String = "") {
        val prefs = prefs(context)
        val clients = prefs.getStringSet("own_clients", emptySet()).orEmpty().toMutableSet()
        val requests = prefs.getStringSet("own_requests", emptySet()).orEmpty().toMutableSet()
        if (clientId.isNotBlank()) clients.add(clientId)
        if (requestId.isNotBlank()) requests.add(requestId)
        prefs.edit()
            .putStringSet("own_clients", clients)
            .putStringSet("own_requests", requests)
            .commit()
    }

    /**
     * The request id is checked first, then client_id. A missing field reads as an empty string,
     * and recordOwn never stores an empty string.
     */
    fun isOwn(context: Context, request: JSONObject): Boolean {
        val prefs = prefs(context)
        val requests = prefs.getStringSet("own_requests", emptySet()).orEmpty()
        if (requests.contains(request.optString("id"))) return true
        val clients = prefs.getStringSet("own_clients", emptySet()).orEmpty()
        return clients.contains(request.optString("client_id"))
    }

    @Synchronized
    fun notifyIncoming(
        context: Context,
        request: JSONObject,
        title: String = "",
        body: String = ""
    ): Boolean {
        val requestId = request.optString("id")
        if (requestId.isBlank() || isOwn(context, request)) return false
        val closedStatuses = setOf("Completed", "Cancelled", "Declined", "Expired")
        if (request.optString("status") in closedStatuses) return false
        // optString reads a JSON null as the text "null", so that value still counts as
        // unassigned.
        if (request.optString("assigned_team").isNotBlank() && request.optString("assigned_team") != "null") return false
        val secure = SecureBackendPreferences.get(context)
        // A missing or unparsable teamIdentity gives an empty team id, which makes the key
        // ":requestId".
        val teamId = runCatching {
            JSONObject(secure.getString("teamIdentity", "{}").orEmpty()).optString("id")
        }.getOrDefault("")
        val notificationKey = "$teamId:$requestId"
        val prefs = prefs(context)
        val notified = prefs.getStringSet("notified", emptySet()).orEmpty().toMutableSet()
        // The key is claimed before anything is shown. A duplicate key or a failed commit returns
        // false, so team "t1" and request "r9" (key "t1:r9") notify only once across both callers.
        if (!notified.add(notificationKey) ||
            !prefs.edit().putStringSet("notified", notified).commit()
        ) return false

        val myanmar = context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE)
            .getString("language", "en") == "my"
        val resolvedTitle = title.ifBlank {
            if (myanmar) "အရေးပေါ် တောင်းဆိုမှုအသစ်" else "Incoming Emergency Request"
        }
        val detail = request.optJSONObject("details")
        // The incident type falls back to service, then to "Emergency". It is joined with the
        // patient name by " · ", and blank parts are dropped: no details and service "Ambulance"
        // gives "Ambulance".
        val resolvedBody = body.ifBlank {
            listOf(
                detail?.optString("incidentType").orEmpty().ifBlank {
                    request.optString("service", "Emergency")
                },
                detail?.optString("patientName").orEmpty()
            ).filter { it.isNotBlank() }.joinToString(" · ")
        }

        // The pending_* entries are overwritten each time, so only the latest notification is kept
        // there.
        val eventId = "team-request-$notificationKey"
        context.getSharedPreferences("onehealth_emergency_team_push", Context.MODE_PRIVATE)
            .edit()
            .putString("pending_id", eventId)
            .putString("pending_title", resolvedTitle)
            .putString("pending_body", resolvedBody)
            .putString("pending_request_id", requestId)
            .putLong("pending_at", System.currentTimeMillis())
            .apply()
        OneHealthNotificationDelivery.show(
            context,
            resolvedTitle,
            resolvedBody,
            false,
            true,
            eventId,
            requestId
        )
        return true
    }

    /**
     * Without a team token this does nothing. Otherwise each object in the items array goes
     * through notifyIncoming, whose checks decide which ones notify.
     */
    suspend fun reconcile(context: Context) = withContext(Dispatchers.IO) {
        val token = SecureBackendPreferences.get(context).getString("teamToken", "").orEmpty()
        if (token.isBlank()) return@withContext
        val serverUrl = ServerConfig.url(context)
        val result = CareApi.request(serverUrl, "/api/team/requests?scope=incoming", null, token)
        val items = result.optJSONArray("items") ?: return@withContext
        for (index in 0 until items.length()) items.optJSONObject(index)?.let {
            notifyIncoming(context, it)
        }
    }

    suspend fun receivePush(
        context: Context,
        title: String,
        body: String,
        eventId: String,
        requestId: String
    ) = withContext(Dispatchers.IO) {
        val token = SecureBackendPreferences.get(context).getString("teamToken", "").orEmpty()
        if (token.isBlank() || requestId.isBlank()) return@withContext
        // runCatching discards fetch or notification errors, so a failed lookup shows nothing. A
        // blank push title or body is rebuilt from the fetched request.
        runCatching {
            val serverUrl = ServerConfig.url(context)
            val path = "/api/team/requests/${URLEncoder.encode(requestId, "UTF-8")}"
            val request = CareApi.request(serverUrl, path, null, token)
            notifyIncoming(context, request, title, body)
        }
    }
}
