package com.example.onehealth.facilities

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.CareLocation
import java.util.UUID

private val TransportTeal = Color(0xFF128C79)

@Composable
private fun FlowRowScope.TabFilterChips(
    tab: String, onTab: (String) -> Unit, onShowAllTrips: () -> Unit,
) {
    // Selection comes from the same literal passed to onTab, so both strings must stay in step.
    FilterChip(
        tab == "request",
        {
            // Every tap resets the trip filter before switching tabs, even if "request" is already
            // selected.
            onShowAllTrips()
            onTab("request")
        },
        label = { TransportText("Request") },
        modifier = Modifier.defaultMinSize(minHeight = androidx.compose.ui.unit.Dp(44f)),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = TransportTeal.copy(alpha = 0.12f)
                .compositeOver(MaterialTheme.colorScheme.surface),
            selectedLabelColor = TransportTeal,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = tab == "request",
            borderColor = MaterialTheme.colorScheme.outlineVariant,
            selectedBorderColor = TransportTeal.copy(alpha = 0.32f),
        ),
    )
    FilterChip(
        tab == "trips",
        {
            // The trip filter is reset on this chip too, so either tab opens with all trips shown.
            onShowAllTrips()
            onTab("trips")
        },
        label = { TransportText("Trips") },
        modifier = Modifier.defaultMinSize(minHeight = androidx.compose.ui.unit.Dp(44f)),
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = TransportTeal.copy(alpha = 0.12f)
                .compositeOver(MaterialTheme.colorScheme.surface),
            selectedLabelColor = TransportTeal,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = tab == "trips",
            borderColor = MaterialTheme.colorScheme.outlineVariant,
            selectedBorderColor = TransportTeal.copy(alpha = 0.32f),
        ),
    )
}

@Composable
private fun ColumnScope.PlanAnotherTripSection(
    submitted: MutableState<Boolean>,
    draftLocationLocked: MutableState<Boolean>,
    pending: MutableState<String>,
    clientId: MutableState<String>,
    branch: MutableState<String>,
    notes: MutableState<String>,
    scheduledAt: MutableState<Long>,
) {
    TransportText("Plan another trip")
    // Starts a fresh draft under a new client id.
    TransportAction({
        submitted.value = false
        draftLocationLocked.value = false
        pending.value = ""
        clientId.value = UUID.randomUUID().toString()
        branch.value = ""
        notes.value = ""
        scheduledAt.value = 0L
    }) {
        TransportText("New trip")
    }
}

@Composable
private fun ColumnScope.NearestBranchSection(
    pickup: String,
    position: CareLocation?,
    draftLocationLocked: MutableState<Boolean>,
    branch: MutableState<String>,
    nearest: MutableState<Boolean>,
) {
    UiText(pickup, translate = false)
    // Shows nothing when no position is set.
    UiText(position?.let { "${it.lat}, ${it.lng}" } ?: "", translate = false)
    // Unlocks the location so it can be chosen again.
    TransportAction({
        // Unlocking also clears the branch and the nearest flag.
        draftLocationLocked.value = false
        branch.value = ""
        nearest.value = false
    }) {
        TransportText("Manual entry")
    }
}

@Composable
private fun LocationPanelSection(
    locationScheme: ColorScheme,
    locationAccent: Color,
    pickup: MutableState<String>,
    branch: MutableState<String>,
    position: MutableState<CareLocation?>,
    branches: MutableState<String>,
) {
    val colors = ButtonDefaults.buttonColors(
        containerColor = TransportTeal.copy(alpha = 0.12f).compositeOver(locationScheme.surface),
        contentColor = locationAccent,
    )
    // A new location fills an empty pickup and drops the branches found for the old one.
    val onLocationChosen = remember(pickup, branch) {
        { loc: CareLocation ->
            position.value = loc
            // A pickup the user already typed is kept; only a blank one takes the new address.
            if (pickup.value.isBlank()) {
                pickup.value = loc.address
            }
            // The branch list is kept as text and reset to the empty list "[]", so branches found
            // for the old location never show for the new one.
            branches.value = "[]"
            branch.value = ""
        }
    }
    SharedLocationPanel(colors, onLocationChosen)
}
