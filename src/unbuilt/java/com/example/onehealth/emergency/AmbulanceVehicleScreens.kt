package com.example.onehealth.emergency

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.onehealth.core.location.SharedLocationService

import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

private suspend fun signIn(repo: AmbulanceVehicleRepository, username: String, password: String, busy: MutableState<Boolean>, signed: MutableState<Boolean>, change: MutableState<Boolean>, verifiedCurrentPassword: MutableState<String>, error: MutableState<String>) {
    busy.value = true
    try {
        val r = repo.login(username, password)
        signed.value = true
        change.value = r.optBoolean("mustChangePassword")
        // The password is kept only when a change is required and is cleared otherwise, so it
        // never outlives a normal sign-in.
        verifiedCurrentPassword.value = if (change.value) password else ""
        error.value = ""
    } catch (e: Exception) {
        // A failed login clears any stored password but leaves `signed` as it was.
        verifiedCurrentPassword.value = ""
        error.value = e.message.orEmpty()
    } finally {
        busy.value = false
    }
}

private suspend fun sendVehicleStatus(action: String, hospital: String, repo: AmbulanceVehicleRepository, r: JSONObject, busy: MutableState<Boolean>, data: MutableState<JSONObject?>, context: Context, error: MutableState<String>, signed: MutableState<Boolean>, detail: MutableState<Boolean>) {
    busy.value = true
    try {
        // A null `data.value` throws here and ends up as the error message, so no request is sent.
        val body = JSONObject()
            .put("assignmentId", data.value!!.getJSONObject("assignment").getString("id"))
            .put("status", action).put("destinationHospital", hospital)
        // Attach the current location only if it is available within the timeout
        runCatching { withTimeoutOrNull(4_000) { SharedLocationService.current(context) } }.getOrNull()?.let {
            // A location error or the 4-second timeout just leaves out `lat`/`lng`; the status is
            // still sent.
            body.put("lat", it.lat).put("lng", it.lng)
        }
        // If the status call throws, the refresh is skipped and the detail view stays open.
        repo.call("/api/vehicle/requests/${r.getString("id")}/status", body); refresh(repo, context, data, error, signed, detail); if (action == "Completed") detail.value = false
    } catch (e: Exception) { error.value = e.message.orEmpty() } finally { busy.value = false }
}
/**
 * With a null height the card wraps its content instead of having a fixed height.
 */
@Composable private fun VehicleCard(height: androidx.compose.ui.unit.Dp? = null, content: @Composable () -> Unit) { val cardModifier = if (height != null) Modifier.fillMaxWidth().height(height) else Modifier.fillMaxWidth(); ElevatedCard(cardModifier, shape = RoundedCornerShape(24.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) { Column(Modifier.padding(18.dp), content = { content() }) } }
