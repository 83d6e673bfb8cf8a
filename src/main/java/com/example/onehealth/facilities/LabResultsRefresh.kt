/*
 * Reloads the lab results into items with busy set for the duration, and clears busy in every
 * case. Any exception is shown as the notice text, or as empty when it has no message, rather than
 * thrown.
 */
package com.example.onehealth.facilities

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import org.json.JSONArray

internal suspend fun refreshLabResults(
    busy: MutableState<Boolean>,
    signedIn: Boolean,
    prefs: SharedPreferences,
    context: Context,
    language: String,
    items: MutableState<JSONArray>,
    notice: MutableState<String>
) {
    busy.value = true
    try {
        refresh(signedIn, prefs, context, language, items)
    } catch (e: Exception) {
        notice.value = e.message ?: ""
    } finally {
        busy.value = false
    }
}
