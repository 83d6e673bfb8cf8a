/*
 * Creates or updates an ambulance's plate number on the server after checking it against the local
 * fleet list. On success it passes on any returned credential, clears the edit fields and
 * refreshes. Any failure, including a duplicate plate, goes to onMessage.
 */
package com.example.onehealth.emergency

import android.content.Context
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveFleetAmbulance(
    context: Context,
    token: String,
    editId: String,
    plate: String,
    fleet: JSONArray,
    onRefresh: () -> Unit,
    onCredential: (JSONObject?) -> Unit,
    onSaving: (Boolean) -> Unit,
    onMessage: (String) -> Unit,
    onPlateChange: (String) -> Unit,
    onEditIdChange: (String) -> Unit,
    onCopied: (Boolean) -> Unit,
) {
    onSaving(true)
    try {
        // Reject a plate that another vehicle in the fleet already uses.
        val conflict = (0 until fleet.length()).any { i ->
            fleet.optJSONObject(i)?.let {
                // Entries whose id equals editId are skipped, so re-saving a vehicle with its own
                // plate passes; with a blank editId, entries lacking an id are skipped too.
                it.optString("id") != editId && plateComparisonKey(it.optString("plate")) == plateComparisonKey(plate)
            } == true
        }
        // error throws, so the duplicate message reaches onMessage through the catch below.
        if (conflict) error("Duplicate ambulance plate number")
        val response = CareApi.request(
            ServerConfig.url(context),
            if (editId.isBlank()) "/api/team/ambulances" else "/api/team/ambulances/$editId",
            JSONObject().put("plateNumber", plate),
            token,
        )
        val credential = response.optJSONObject("credential")
        onCredential(credential)
        onCopied(false)
        // "Saved" appears only when no credential came back.
        onMessage(if (credential == null) "Saved" else "")
        onPlateChange("")
        onEditIdChange("")
        onRefresh()
    } catch (error: Exception) {
        onMessage(error.message ?: "")
    } finally {
        onSaving(false)
    }
}
