/*
 * Posts one rating and comment for a service item, then reloads the eligible list, clears the
 * selection and shows a confirmation. Any failure along the way is reported through message
 * instead.
 */
package com.example.onehealth.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import com.example.onehealth.core.security.SecureBackendPreferences
import org.json.JSONObject

suspend fun serviceFeedbackSubmit(
    context: Context,
    item: JSONObject,
    busy: MutableState<Boolean>,
    rating: MutableIntState,
    comment: MutableState<String>,
    items: MutableState<List<JSONObject>>,
    selected: MutableState<JSONObject?>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        val url = ServerConfig.url(context)
        // getString throws if item lacks module or id, so a malformed item ends up as the error
        // message without any request being sent.
        val body = JSONObject()
            .put("module", item.getString("module"))
            .put("request", item.getString("id"))
            .put("rating", rating.intValue)
            .put("comment", comment.value)
        val token = SecureBackendPreferences.get(context).getString("token", "").orEmpty()
        CareApi.request(url, "/api/device/service-feedback", body, token)
        // Runs only after the post succeeds; if this reload fails, the feedback is already sent
        // but selected stays set.
        loadServiceFeedback(context, items)
        selected.value = null
        message.value = "\u1021\u1000\u103c\u1036\u1015\u103c\u102f\u1001\u103b\u1000\u103a\u1015\u102d\u102f\u1037\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e / Feedback submitted."
    } catch (error: Exception) {
        message.value = error.message.orEmpty()
    } finally {
        busy.value = false
    }
}
