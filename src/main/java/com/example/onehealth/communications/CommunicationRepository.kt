/*
 * Wraps the backend's communication endpoints for message threads, location sharing and voice or
 * video calls. Every request goes through call, which reads the stored token and refuses to send
 * when it is blank. It then passes the configured server URL, the path, an optional JSON body and
 * the token to CareApi.request. A token must already be saved in the secure preferences before any
 * method here is used.
 */
package com.example.onehealth.communications

import android.content.Context
import android.content.SharedPreferences
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import org.json.JSONObject

internal class CommunicationRepository(private val context: Context, private val team: Boolean = false) {
    private val prefs: SharedPreferences = SecureBackendPreferences.get(context)
    /**
     * When team is true, the team token is read instead of the personal one. A missing key yields
     * an empty string, and orEmpty covers a stored null.
     */
    private fun token(): String = prefs.getString(if (team) "teamToken" else "token", "").orEmpty()

    suspend fun call(path: String, body: JSONObject? = null): JSONObject {
        val active = token()
        // check throws IllegalStateException with this message before any network request is made.
        check(active.isNotBlank()) { "Sign in to OneHealth first." }
        return CareApi.request(ServerConfig.url(context), path, body, active)
    }
    suspend fun threads() = call("/api/comms/threads")
    suspend fun messages(id: String, after: Long = 0) = call("/api/comms/threads/$id/messages?after=$after")
    /**
     * Text and location messages are posted to the same path, and the kind field tells them apart.
     */
    suspend fun sendText(id: String, text: String) = call("/api/comms/threads/$id/messages", JSONObject().put("kind", "TEXT").put("text", text))
    suspend fun sendLocation(id: String, lat: Double, lng: Double, label: String) = call(
        "/api/comms/threads/$id/messages",
        JSONObject().put("kind", "LOCATION").put("lat", lat).put("lng", lng).put("label", label)
    )
    suspend fun startCall(id: String, media: String) = call("/api/comms/threads/$id/calls", JSONObject().put("media", media))
    suspend fun incoming() = call("/api/comms/calls/incoming")
    suspend fun respond(callId: String, accept: Boolean) = call("/api/comms/calls/$callId/respond", JSONObject().put("accept", accept))
}
