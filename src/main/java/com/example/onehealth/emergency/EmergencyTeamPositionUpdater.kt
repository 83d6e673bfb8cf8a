/*
 * Sends coordinates for the current detail to the repository and replaces the detail with the
 * returned object. It then sets a confirmation or error message.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class EmergencyTeamPositionUpdater(
    private val repository: EmergencyTeamRepository,
    private val lat: Double,
    private val lng: Double,
    private val busy: MutableState<Boolean>,
    private val detailId: MutableState<String>,
    private val detail: MutableState<JSONObject>,
    private val message: MutableState<String>,
) {
    suspend fun execute() {
        // Unlike the other runners, the old message is not cleared here, so it stays until success
        // or failure overwrites it.
        busy.value = true
        try {
            val updated = repository.position(detailId.value, lat, lng)
            detail.value = updated
            message.value = "Live team location updated."
        } catch (e: Exception) {
            message.value = e.message ?: ""
        } finally {
            busy.value = false
        }
    }
}
