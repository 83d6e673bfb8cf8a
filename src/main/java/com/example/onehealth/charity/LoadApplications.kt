/*
 * Wraps refresh with a busy flag and turns failures into a notice message, while coroutine
 * cancellation still propagates.
 */
package com.example.onehealth.charity

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun loadApplications(
    busy: MutableState<Boolean>,
    prefs: SharedPreferences,
    context: Context,
    applications: MutableState<List<JSONObject>>,
    notice: MutableState<String>,
) {
    busy.value = true
    try {
        refresh(prefs, context, applications)
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops, and finally still clears busy.
        if (error is CancellationException) throw error
        // A null message becomes an empty notice.
        notice.value = error.message.orEmpty()
    } finally {
        busy.value = false
    }
}
