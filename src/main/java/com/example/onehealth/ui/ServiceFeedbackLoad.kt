/*
 * Fetches the services eligible for feedback and publishes them into Compose state;
 * serviceFeedbackLoad wraps that fetch with a busy flag and reports any exception as the message.
 */
package com.example.onehealth.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import org.json.JSONObject

// Replaces the list with the completed services the member may rate.
suspend fun loadServiceFeedback(context: Context, items: MutableState<List<JSONObject>>) {
    val data = CareApi.request(ServerConfig.url(context), "/api/device/service-feedback/eligible", token = SecureBackendPreferences.get(context).getString("token", "").orEmpty())
    val list = data.getJSONArray("items")
    // Builds the whole list before assigning, so a parse failure leaves the previous list intact;
    // an empty array yields an empty list.
    items.value = (0 until list.length()).map(list::getJSONObject)
}

suspend fun serviceFeedbackLoad(
    context: Context,
    busy: MutableState<Boolean>,
    items: MutableState<List<JSONObject>>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        loadServiceFeedback(context, items)
    } catch (error: Exception) {
        message.value = error.message.orEmpty()
    } finally {
        busy.value = false
    }
}
