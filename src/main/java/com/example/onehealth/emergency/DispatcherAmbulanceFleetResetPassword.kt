/*
 * Asks the server to reset a fleet vehicle's password and stores the credential object from the
 * reply. saving brackets the call. On success, copied and message are cleared. On failure, message
 * gets the exception text and the earlier credential stays.
 */
package com.example.onehealth.emergency

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig

import org.json.JSONObject

suspend fun resetAmbulancePassword(
    context: Context,
    v: JSONObject,
    token: String,
    saving: MutableState<Boolean>,
    credential: MutableState<JSONObject?>,
    copied: MutableState<Boolean>,
    message: MutableState<String>
) {
    saving.value = true
    try {
        val r = CareApi.request(
            ServerConfig.url(context),
            "/api/team/ambulances/${v.getString("id")}/reset-password",
            JSONObject(),
            token
        )
        credential.value = r.getJSONObject("credential")
        // Set to false so a copied flag from an earlier credential does not carry over to the new
        // one.
        copied.value = false
        message.value = ""
    } catch (e: Exception) {
        message.value = e.message.orEmpty()
    } finally {
        saving.value = false
    }
}
