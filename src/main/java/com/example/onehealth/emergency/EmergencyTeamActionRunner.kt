/*
 * Runs one emergency-team action against the repository while driving shared Compose state. It
 * raises busy, clears the message, dispatches on the action string, then reloads the list or the
 * detail. Any failure lands in message, and busy is lowered in finally on every path.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal class EmergencyTeamActionRunner(
    private val action: String,
    private val repository: EmergencyTeamRepository,
    private val hospital: String,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val stage: MutableState<String>,
    private val detailId: MutableState<String>,
    private val listScope: MutableState<String>,
    private val items: MutableState<JSONArray>,
    private val detail: MutableState<JSONObject>,
    private val hospitals: MutableState<JSONArray>,
    // The detail's cancellation reason; left blank, the shell's prompt asks for it.
    private val reason: String = "",
) {
    suspend fun execute() {
        busy.value = true
        message.value = ""
        try {
            when (action) {
                "accept" -> repository.accept(detailId.value)
                "decline" -> repository.decline(detailId.value)
                "cancelVehicle" -> repository.cancel(detailId.value, reason)
                "assignVehicle" -> {
                    // Only switches the screen; no repository call is made here.
                    stage.value = "assignVehicle"
                }
                else -> repository.status(detailId.value, action, hospital)
            }
            // Decline, cancelVehicle and Completed return to the list and reload it, while any
            // other status reloads the detail. assignVehicle reloads neither, because it only
            // changes the stage.
            if (action == "decline" || action == "Completed" || action == "cancelVehicle") {
                stage.value = "list"
                loadList(repository, busy, listScope, items, message, stage)
            } else if (action != "assignVehicle") {
                loadDetail(repository, detailId, busy, detail, hospitals, message)
            }
        } catch (e: Exception) {
            // A null exception message leaves the message blank.
            message.value = e.message ?: ""
        } finally {
            busy.value = false
        }
    }
}
