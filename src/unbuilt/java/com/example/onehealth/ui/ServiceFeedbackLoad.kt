package com.example.onehealth.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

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
        // Runs even when loading throws, so busy never stays true after a failed load.
        busy.value = false
    }
}
