package com.example.onehealth.facilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.requests.MyRequestsOfflineStore
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Label of the submit button: a pending request can be resent as is.
@Composable
private fun RowScope.TransportRequestLabel(
    pending: MutableState<String>,
) {
    TransportText(
        if (pending.value.isBlank()) "Submit transport request"
        else "Retry same request"
    )
}

/**
 * Shows the refresh control, an offline notice, and an empty-state line for the trip list.
 */
@Composable
private fun ColumnScope.TransportTripsContent(
    scope: CoroutineScope,
    initialRequestId: String,
    requestStore: MyRequestsOfflineStore,
    repository: ServiceRepository,
    busy: MutableState<Boolean>,
    trips: MutableState<String>,
    offline: MutableState<Boolean>,
    message: MutableState<String>,
        ) {
    // Disabled while busy so refreshes do not overlap.
    TransportAction(
        onClick =
            {
                scope.launch {
                    refreshTransportTrips(
                        initialRequestId,
                        requestStore,
                        repository,
                        busy,
                        trips,
                        offline,
                        message
                    )
                }
            },
        enabled = !busy.value,
        icon = Icons.Outlined.Refresh,
        content = { TransportText("Refresh") }
    )
    if (offline.value) {
        TransportText("Offline: showing the last saved trip status.")
    }
    // trips.value must hold JSON array text; an empty or malformed string makes this constructor
    // throw during composition.
    if (JSONArray(trips.value).length() == 0) {
        TransportText("No transport trips yet.")
    }
}

/**
 * Renders one trip: patient, route, transfer details, resources, branch contact, map links, ETA,
 * timeline and cancellation.
 */
@Composable
private fun ColumnScope.TransportTripContent(
    detail: JSONObject,
    transfer: JSONObject?,
    request: JSONObject,
    context: Context,
    status: String,
    message: MutableState<String>,
    offline: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    cancelId: MutableState<String>,
        ) {
    UiText(detail.optString("patientName"))
    val destination = detail.optString("transferTo")
    UiText(
        "${transfer?.optString("pickupAddress").orEmpty()} → $destination"
    )
    if (transfer != null) {
        TransportText(transfer.optString("purpose"))
        TransportText(transfer.optString("mobility"))
        // isNull covers both a missing key and JSON null, since optLong would otherwise return 0
        // and show the epoch as the scheduled time.
        if (!transfer.isNull("scheduledAt")) {
            UiText(
                DateFormat.getDateTimeInstance()
                    .format(Date(transfer.optLong("scheduledAt")))
            )
        }
    }
    // A missing array is treated as empty, so nothing is listed.
    val resources = request.optJSONArray("assignedResources") ?: JSONArray()
    for (index in 0 until resources.length()) {
        UiText(resources.getJSONObject(index).optString("name"))
    }
    val branch = request.optJSONObject("branchInfo")
    if (branch != null) {
        UiText(branch.optString("name"))
        val contactPhone = branch.optString("contactPhone")
        if (contactPhone.isNotBlank()) {
            TransportAction(
                icon = Icons.Outlined.Call,
                onClick = {
                        dialBranch(
                            context,
                            contactPhone,
                            message
                        )
                    },
                content = { TransportText("Call branch") }
            )
        }
    }
    TransportAction(
        icon = Icons.Outlined.Map,
        onClick = {
                openDestinationMap(context, request, message)
            },
        content = { TransportText("Open destination in maps") }
    )
    val teamPosition = request.optJSONObject("latestTeamPosition")
    // Both coordinates are checked because optDouble returns NaN for a missing or null key, which
    // would produce an unusable geo URI.
    if (
        teamPosition != null &&
            !teamPosition.isNull("lat") &&
            !teamPosition.isNull("lng")
    ) {
        val teamLatitude = teamPosition.optDouble("lat")
        val teamLongitude = teamPosition.optDouble("lng")
        TransportAction(
            icon = Icons.Outlined.MyLocation,
            onClick = {
                openTeamPositionMap(
                    context,
                    teamLatitude,
                    teamLongitude,
                    message
                )
            },
            content = { TransportText("Open responder location in maps") }
        )
        // Falls back to "created" when "updated" is absent; if both are absent the result is 0 and
        // the timestamp is hidden below.
        val observedAt = teamPosition.optLong(
            "updated",
            teamPosition.optLong("created")
        )
        if (observedAt > 0L) {
            UiText(
                DateFormat.getDateTimeInstance()
                    .format(Date(observedAt))
            )
        }
    }
    // The ETA is shown only while online, only for these two statuses, and only when etaMinutes is
    // present, since optInt would otherwise show 0.
    if (
        !offline.value &&
        status in setOf("Assigned", "On the Way") &&
        !request.isNull("etaMinutes")
    ) {
        TransportText("Estimated pickup arrival (minutes)")
        UiText(request.optInt("etaMinutes").toString())
        TransportText("Estimate from last reported location")
    }
    TransportText("Status timeline")
    val timeline = request.optJSONArray("timeline") ?: JSONArray()
    // Friendlier wording for some statuses; others are shown as they come.
    val labels = mapOf(
        "On the Way" to "En route to pickup",
        "Arrived at Scene" to "At pickup",
        "Transporting" to "Patient onboard",
        "Hospital Arrival/Handover" to "At destination",
        )
    for (index in 0 until timeline.length()) {
        val event = timeline.getJSONObject(index)
        // Statuses without a friendlier label appear as received; a missing status gives an empty
        // label.
        val label = labels[event.optString("status")]
            ?: event.optString("status")
        TransportText(label)
        UiText(
            "${DateFormat.getDateTimeInstance()
                .format(Date(event.optLong("created")))} ${event.optString("note")}"
        )
    }
    // Cancellation is offered only in these statuses; pressing it only records the id in cancelId
    // and sends nothing itself.
    if (status in setOf("Requested", "Accepted", "Submitted", "Searching", "Offered", "Assigned", "No Responder")) {
        // Disabled while busy or offline, so a cancellation cannot be requested without a
        // connection.
        TransportAction(
            enabled = !busy.value && !offline.value,
            icon = Icons.Outlined.Close,
            destructive = true,
            onClick = {
                    cancelId.value = request.optString("id")
                },
            content = { TransportText("Request cancellation") }
        )
    }
}

private fun dialBranch(
    context: Context,
    contactPhone: String,
    message: MutableState<String>,
) {
    try {
        // Only digits and '+' are kept, e.g. "+1 (555) 010-2000" dials "+15550102000".
        context.startActivity(
            Intent(
                Intent.ACTION_DIAL,
                Uri.parse(
                    "tel:${contactPhone.filter { character -> character.isDigit() || character == '+' }}"
                )
            )
        )
    } catch (error: Exception) {
        // startActivity throws when no app handles the intent; the failure is reported through
        // message instead of crashing.
        message.value = "Calling is unavailable on this device."
    }
}

private fun openDestinationMap(
    context: Context,
    request: JSONObject,
    message: MutableState<String>,
) {
    try {
        // The coordinates repeat in q= so map apps place a marker at the point, not just centre
        // the view.
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "geo:${request.optDouble("lat")},${request.optDouble("lng")}?q=${request.optDouble("lat")},${request.optDouble("lng")}"
                )
            )
        )
    } catch (error: Exception) {
        message.value = "No map application is available."
    }
}

private fun openTeamPositionMap(
    context: Context,
    teamLatitude: Double,
    teamLongitude: Double,
    message: MutableState<String>,
) {
    try {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "geo:$teamLatitude,$teamLongitude?q=$teamLatitude,$teamLongitude"
                )
            )
        )
    } catch (error: Exception) {
        message.value = "No map application is available."
    }
}
