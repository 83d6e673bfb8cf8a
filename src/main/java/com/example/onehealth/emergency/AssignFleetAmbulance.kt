/*
 * Sends an ambulance assignment for one team request to the server. onSaving brackets the call.
 * onAssigned runs only if the request returns without throwing. Any exception, including a missing
 * request id, reaches onMessage instead.
 */
package com.example.onehealth.emergency

import android.content.Context
import com.example.onehealth.core.network.CareApi
import com.example.onehealth.core.network.ServerConfig
import org.json.JSONObject

internal suspend fun assignFleetAmbulance(
    context: Context,
    token: String,
    request: JSONObject,
    vehicleId: String,
    reason: String,
    reassign: Boolean,
    onSaving: (Boolean) -> Unit,
    onMessage: (String) -> Unit,
    onAssigned: () -> Unit,
) {
    onSaving(true)
    try {
        CareApi.request(
            ServerConfig.url(context),
            "/api/team/requests/${request.getString("id")}/assign-ambulance",
            JSONObject()
                .put("vehicleId", vehicleId)
                .put("reassign", reassign)
                .put("reason", reason),
            token,
        )
        onAssigned()
    } catch (error: Exception) {
        onMessage(error.message ?: "")
    } finally {
        // Runs after success and failure alike, so the saving flag is always cleared.
        onSaving(false)
    }
}
