/*
 * Validates the request form, builds a JSON body and submits it through the repository, keeping
 * the body in pendingBody so a failed attempt can be resent unchanged. When the repository accepts
 * it, the form is cleared and a fresh clientId is generated. If the result is SYNCED, the request
 * list is reloaded. Busy stays true throughout.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.CareLocation
import com.example.onehealth.core.network.CareApiException
import com.example.onehealth.core.sync.QueueStatus
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun submitUserCareRequest(repository: ServiceRepository, busy: MutableState<Boolean>, pendingBody: MutableState<String>, position: MutableState<CareLocation?>, description: MutableState<String>, victims: MutableState<String>, clientId: MutableState<String>, selected: MutableState<String>, autoAssign: MutableState<Boolean>, service: MutableState<String>, samaritan: MutableState<Boolean>, destination: MutableState<String>, message: MutableState<String>, requests: MutableState<String>) {
    busy.value = true
    try {
        // The body is built once and resent unchanged until it is accepted or rejected.
        if (pendingBody.value.isBlank()) {
            val p = position.value ?: error("Save your location first.")
            require(description.value.isNotBlank()) { "Describe the help you need." }
            val count = victims.value.toIntOrNull()
            // Non-numeric text gives null and fails here, as do 0 and 1001.
            require(count != null && count in 1..1000) { "Enter a valid number of people." }
            JSONObject().put("clientId", clientId.value).put("branch", selected.value)
                .put("autoAssignBranch", autoAssign.value).put("service", service.value).put("lat", p.lat).put("lng", p.lng)
                .put("description", description.value).put("victims", count).put("goodSamaritan", samaritan.value)
                .also { if (destination.value.isNotBlank()) it.put("transferTo", destination.value) }.toString().let { pendingBody.value = it }
        }
        val result = repository.submit(JSONObject(pendingBody.value))
        // A new clientId makes the next request distinct, while retries of this one resend the old
        // id inside the stored body.
        pendingBody.value = ""; clientId.value = UUID.randomUUID().toString(); selected.value = ""; description.value = ""; message.value = QueueStatus.label(result.status)
        // For other statuses the message keeps the queue label; after a reload it may be replaced
        // by the offline note.
        if (result.status == "SYNCED") {
            reloadRequests(repository, requests, message)
        }
    } catch (error: CareApiException) { if (error.statusCode in listOf(400, 404, 409, 422)) pendingBody.value = ""; message.value = error.message ?: "" }
    catch (error: CancellationException) { throw error }
    catch (error: Exception) { message.value = error.message ?: "" }
    finally { busy.value = false }
}
