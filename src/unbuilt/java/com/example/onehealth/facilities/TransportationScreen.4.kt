package com.example.onehealth.facilities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.onehealth.core.location.CareLocation
import com.example.onehealth.requests.MyRequestsOfflineStore
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun TransportationScreen(
    initialRequestId: String,
    repository: ServiceRepository,
    requestStore: MyRequestsOfflineStore,
) {
    var position by rememberSaveable { mutableStateOf<CareLocation?>(null) }
    var pending by rememberSaveable { mutableStateOf("") }
    var patient by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var pickup by rememberSaveable { mutableStateOf("") }
    var destination by rememberSaveable { mutableStateOf("") }
    var branch by rememberSaveable { mutableStateOf("") }
    var nearest by rememberSaveable { mutableStateOf(false) }
    var priority by rememberSaveable { mutableStateOf("Emergency") }
    var scheduledAt by rememberSaveable { mutableStateOf(-1L) }
    var purpose by rememberSaveable { mutableStateOf("") }
    var mobility by rememberSaveable { mutableStateOf("Wheelchair") }
    var level by rememberSaveable { mutableStateOf("Physician-escorted") }
    var oxygen by rememberSaveable { mutableStateOf(false) }
    var escort by rememberSaveable { mutableStateOf(false) }
    var receiver by rememberSaveable { mutableStateOf("") }
    var accepted by rememberSaveable { mutableStateOf(false) }
    var clientId by rememberSaveable {
        // Generated once and saved across recreation, so every submission from this screen carries
        // the same id.
        mutableStateOf(initialRequestId.ifBlank { UUID.randomUUID().toString() })
    }
    var notes by rememberSaveable { mutableStateOf("") }
    var trips by rememberSaveable { mutableStateOf("[]") }
    var offline by rememberSaveable { mutableStateOf(false) }

    // Shows cached trips first, then replaces them with the server copy; falls back to the cache when offline.
    suspend fun refresh() {
        if (initialRequestId.isBlank()) {
            val cached = requestStore.list("transportationSubmitted")
            // The cache only fills an empty list, so trips already on screen are not overwritten
            // before the fetch.
            if (JSONArray(trips).length() == 0 && cached.length() > 0) {
                trips = cached.toString(); offline = true
            }
        } else {
            requestStore.detail("transportation", initialRequestId)?.let {
                trips = JSONArray().put(it).toString(); offline = true
            }
        }
        val path = if (initialRequestId.isBlank())
            "/api/care/requests?service=Transportation"
        else "/api/care/requests/${URLEncoder.encode(initialRequestId, "UTF-8")}"
        try {
            val response = repository.call(path)
            if (initialRequestId.isBlank()) {
                val fresh = response.optJSONArray("items") ?: JSONArray()
                trips = requestStore.mergeList("transportationSubmitted", fresh, "transportation")
                    .toString()
            } else {
                requestStore.putDetail("transportation", response)
                trips = JSONArray().put(response).toString()
            }
            // The response itself reports whether it was served offline, which clears the flag set
            // from the cache.
            offline = response.optBoolean("_offline")
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            offline = true
            if (initialRequestId.isBlank()) {
                val cached = requestStore.list("transportationSubmitted")
                trips = cached.toString()
                // Offline with a cached list keeps the screen usable; only an empty cache surfaces
                // the error.
                if (cached.length() == 0) throw cause
            } else {
                val cached = requestStore.detail("transportation", initialRequestId)
                    ?: throw cause
                trips = JSONArray().put(cached).toString()
            }
        }
    }

    fun payload(): JSONObject {
        // A pending payload is sent back verbatim, skipping validation and reusing its original
        // clientId.
        if (pending.isNotBlank()) return JSONObject(pending)
        val location = position ?: error("Save your pickup location first.")
        require(
            patient.isNotBlank() && phone.matches(Regex("^[+0-9 ()-]{5,40}$")) &&
                pickup.isNotBlank() && destination.isNotBlank()
        ) { "Enter the patient name, contact phone, pickup address and destination." }
        require(branch.isNotBlank() || nearest) { "Choose a provider or nearest-provider assignment." }
        val now = System.currentTimeMillis()
        // The window is strictly after now and up to 366 × 86,400,000 = 31,622,400,000 ms ahead;
        // the initial -1 always fails it.
        require(priority != "Scheduled" || (scheduledAt in (now + 1)..(now + 366L * 86_400_000L))) {
            "Choose a future pickup time within one year."
        }
        val transport = JSONObject()
            .put("purpose", purpose).put("priority", priority).put("pickupAddress", pickup)
            .put("scheduledAt", if (priority == "Scheduled") scheduledAt else JSONObject.NULL)
            .put("mobility", mobility).put("transportLevel", level).put("oxygen", oxygen)
            .put("clinicalEscort", escort).put("receivingContact", receiver)
            .put("receivingConfirmed", accepted)
        return JSONObject()
            .put("clientId", clientId).put("service", "Transportation").put("branch", branch)
            .put("autoAssignBranch", nearest).put("lat", location.lat).put("lng", location.lng)
            .put("patientName", patient).put("contactPhone", phone).put("transferTo", destination)
            .put("description", notes.ifBlank { purpose })
            .put("victims", 1).put("transport", transport)
    }
}

@Composable private fun TransportCardContent(
    onShowAllTrips: () -> Unit,
    tab: MutableState<String>,
) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FlowActionButton(
            "Housecall Trips",
            primary = tab.value == "book",
            modifier = flowActionButtonWidth(100.dp, 116.dp, 128.dp, 148.dp, 0f) {
                tab.value = "book"
            },
        )
        FlowActionButton(
            "Ambulance Trips",
            primary = tab.value == "trips",
            modifier = flowActionButtonWidth(100.dp, 116.dp, 128.dp, 154.dp, 0f) {
                // The callback runs before the tab switches to trips.
                onShowAllTrips()
                tab.value = "trips"
            },
        )
    }
    TransportText("A submitted request is confirmed only after the provider accepts it.")
}
