/*
 * Pairs this phone with a server by posting the trimmed pairing code, then saves the returned base
 * URL, token and device id to shared preferences and schedules the request queue. pairDevice wraps
 * that call for Compose state: it shows a success text or the failure message and clears busy
 * whatever the outcome. It never sets busy to true, so the caller must do that before calling.
 */
package com.example.onehealth.core.network

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.onehealth.core.sync.RequestQueue
import org.json.JSONObject

// Pairs this phone with the server at address using a pairing code, and keeps the device token.
internal suspend fun connectDevice(prefs: SharedPreferences, context: Context, address: String, code: String) {
    val base = CareApi.baseUrl(address)
    val response = CareApi.request(
        base,
        "/api/device/pair",
        JSONObject().put("code", code.trim())
    )
    // A blank or missing token stops here, before any write; getString also throws below if
    // deviceId is absent, still before commit.
    check(response.optString("token").isNotBlank()) { "Server response did not include a device token" }
    // commit writes synchronously and returns false on failure, which check turns into an
    // exception carrying this text.
    check(
        prefs.edit()
            .putString("url", base)
            .putString("token", response.getString("token"))
            .putString("deviceId", response.getString("deviceId"))
            .commit()
    ) { "Could not save connection" }
    // Reached only once the connection is saved.
    RequestQueue.schedule(context)
}

internal suspend fun pairDevice(
    prefs: SharedPreferences,
    context: Context,
    address: MutableState<String>,
    code: MutableState<String>,
    connected: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        connectDevice(prefs, context, address.value, code.value)
        connected.value = true
        // The code is cleared only on success, so a failed attempt can be retried as typed.
        code.value = ""
        message.value = "Connected. You can now submit saved requester and donor forms."
    } catch (ex: Exception) {
        // Shows the text from check or from the request, with a fallback when the exception has
        // none.
        message.value = ex.message ?: "Connection failed. Check the PC server and USB connection."
    } finally {
        busy.value = false
    }
}
