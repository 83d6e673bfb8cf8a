/*
 * Asks the server to reprocess one lab result, sending its id in the path and an empty JSON body.
 * It then shows the response's warning or a completion message and reloads the list. Any failure
 * becomes the notice, and busy is cleared in every case.
 */
package com.example.onehealth.facilities

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun reprocessLabResult(
    item: JSONObject,
    busy: MutableState<Boolean>,
    signedIn: Boolean,
    prefs: SharedPreferences,
    context: Context,
    language: String,
    notice: MutableState<String>,
    items: MutableState<JSONArray>
) {
    busy.value = true
    try {
        val path = "/api/laboratory/results/${item.optString("id")}/reprocess"
        val r = request(signedIn, prefs, context, language, path, JSONObject())
        val warning = r.optString("warning")
        // optString yields an empty string for a missing key, so an absent warning also picks the
        // completion message from labText.
        notice.value =
            if (warning.isBlank()) {
                labText(
                    language,
                    "AI reprocessing completed.",
                    "AI \u1016\u103c\u1004\u1037\u103a \u1015\u103c\u1014\u103a\u1016\u1010\u103a\u1001\u103c\u1004\u103a\u1038 \u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e\u104b"
                )
            } else warning
        // This runs only after the request succeeds, and an error here replaces the message just
        // set.
        refresh(signedIn, prefs, context, language, items)
    } catch (e: Exception) {
        notice.value = e.message ?: ""
    } finally {
        busy.value = false
    }
}
