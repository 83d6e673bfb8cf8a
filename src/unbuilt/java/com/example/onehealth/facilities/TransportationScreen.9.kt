/*
 * Draws a Refresh text button that reloads the transport trip list in a coroutine scope supplied
 * by the caller.
 */
package com.example.onehealth.facilities

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AirportShuttle
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.onehealth.requests.MyRequestsOfflineStore
import com.example.onehealth.ui.LocalDarkTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The caller owns every state passed in, and the button itself reads only busy. The load runs in
 * the supplied scope, so it is cancelled along with that scope.
 */
@Composable
private fun TransportLoadButton(
    scope: CoroutineScope,
    repository: ServiceRepository,
    busy: MutableState<Boolean>,
    trips: MutableState<List<JSONObject>>,
    cancelId: MutableState<String>,
    initialRequestId: String,
    requestStore: MyRequestsOfflineStore,
    offline: MutableState<ServiceRepository.OfflineState?>,
    message: MutableState<String>,
) {
    // Disabled while busy is true, so a tap during a running operation does not launch a second
    // load.
    TextButton(
        onClick = {
            scope.launch {
                // Each state is handed over as the MutableState itself rather than its current
                // value, so the load can write busy, trips, cancelId, offline and message. Because
                // busy.value is read during composition, a change to it recomposes the button and
                // updates its enabled flag.
                loadTransportTrips(
                    repository,
                    busy,
                    trips,
                    cancelId,
                    initialRequestId,
                    requestStore,
                    offline,
                    message
                )
            }
        },
        enabled = !busy.value,
    ) { TransportText("Refresh") }
}
