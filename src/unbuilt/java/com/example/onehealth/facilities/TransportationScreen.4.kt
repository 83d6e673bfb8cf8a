/*
 * Keeps each field of a transport request form in rememberSaveable state, so typed values and
 * toggles survive configuration changes and process recreation, and draws the card's two-tab
 * switcher. TransportationScreen gives each field a blank or default starting value and derives
 * the client id from the request id it was opened with. TransportCardContent writes "book" or
 * "trips" into a tab state owned by its caller, so whatever reads that state shows the matching
 * tab, and the trips button first runs the caller's callback.
 */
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
    // Starts false while branch is blank, so at first neither a listed centre nor the nearest
    // verified provider is chosen.
    var nearest by rememberSaveable { mutableStateOf(false) }
    var priority by rememberSaveable { mutableStateOf("Emergency") }
    // The -1L literal makes this state a Long; a plain -1 would type it as Int.
    var scheduledAt by rememberSaveable { mutableStateOf(-1L) }
    var purpose by rememberSaveable { mutableStateOf("") }
    var mobility by rememberSaveable { mutableStateOf("Wheelchair") }
    var level by rememberSaveable { mutableStateOf("Physician-escorted") }
    var oxygen by rememberSaveable { mutableStateOf(false) }
    var escort by rememberSaveable { mutableStateOf(false) }
    var receiver by rememberSaveable { mutableStateOf("") }
    var accepted by rememberSaveable { mutableStateOf(false) }
    // Whitespace counts as blank, so "  " also gets a fresh UUID, while a non-blank id such as
    // "abc" is kept as given.
    var clientId by rememberSaveable {
        // Generated once and saved across recreation, so every submission from this screen carries
        // the same id.
        mutableStateOf(initialRequestId.ifBlank { UUID.randomUUID().toString() })
    }
    var notes by rememberSaveable { mutableStateOf("") }
    // Kept as JSON text that starts as an empty array, because rememberSaveable's default saver
    // can store a String but not a JSONArray object.
    var trips by rememberSaveable { mutableStateOf("[]") }
    var offline by rememberSaveable { mutableStateOf(false) }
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
        // primary marks the button whose key equals tab.value; any other value, such as an empty
        // string, highlights neither button.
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
