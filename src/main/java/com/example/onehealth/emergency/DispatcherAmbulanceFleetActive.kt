/*
 * Flips a fleet vehicle's active flag with the caller's token, then runs onRefresh. saving stays
 * true while the request runs and is cleared in finally, whatever the outcome, and any failure
 * puts its message in message.
 */
package com.example.onehealth.emergency

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig

import org.json.JSONObject

suspend fun setAmbulanceActive(context: Context, v: JSONObject, currentlyActive: Boolean, token: String, onRefresh: () -> Unit, saving: MutableState<Boolean>, message: MutableState<String>) {
    saving.value = true
    try {
        // Sends the opposite of currentlyActive, so callers pass the vehicle's current state and
        // this toggles it.
        CareApi.request(ServerConfig.url(context), "/api/team/ambulances/${v.getString("id")}", JSONObject().put("active", !currentlyActive), token)
        // This runs only after the request returns without throwing, so a failed toggle never
        // triggers a reload.
        onRefresh()
    } catch (e: Exception) {
        message.value = e.message.orEmpty()
    } finally {
        saving.value = false
    }
}
