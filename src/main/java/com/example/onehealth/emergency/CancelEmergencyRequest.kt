/*
 * Cancels the tracked emergency request through the repository and reports the result through
 * Compose state. Requests marked offline are refused with a message in the chosen language, and
 * busy is raised only around the network call.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState

import com.example.onehealth.facilities.ServiceRepository

import org.json.JSONObject

suspend fun cancelEmergencyRequest(
    language: String,
    repo: ServiceRepository,
    tracking: MutableState<JSONObject?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // With nothing tracked, the call returns and leaves message and busy unchanged.
    val r = tracking.value ?: return
    if (r.optBoolean("_offline")) {
        message.value = if (language == "my") "Action လုပ်ရန် Internet connection လိုအပ်ပါသည်။" else "Reconnect to update or cancel this request."
        return
    }
    busy.value = true
    try {
        val id = r.getString("id")
        val result = repo.cancelEmergency(id)
        // The repository's response replaces the tracked request.
        tracking.value = result
        message.value = "Emergency request cancelled."
    } catch (e: Exception) {
        message.value = e.message ?: ""
    } finally {
        busy.value = false
    }
}
