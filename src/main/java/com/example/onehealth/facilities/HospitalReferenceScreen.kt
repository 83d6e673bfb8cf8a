/*
 * Shows the hospitals and clinics near the member's saved location. The screen loads them once
 * through ServiceRepository.nearby and turns each JSON item into a NearbyHospital with
 * nearbyHospital. In that mapping, missing numbers become null instead of NaN, and open stays null
 * when the key is absent. Each recomposition narrows the stored list by HospitalFilters.matches
 * and the search text, so chip taps and typing never refetch. Without saved coordinates no load
 * runs, and the screen links to the Location route instead.
 */
package com.example.onehealth.facilities

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.ui.AppTextField
import com.example.onehealth.ui.SectionCard
import java.util.Locale
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

// Hospital search: the hospitals and clinics near the member's saved location, narrowed by a name
// search and HospitalFilters (type, open now or 24 hours, distance), with call and directions.

internal val HCink = Color(0xFF073B4C)
/**
 * Grey used for the location hint and the status or error message.
 */
internal val HCmuted = Color(0xFF71858D)

/** A branch of GET /api/care/nearby as the hospital search reads it. */
internal fun nearbyHospital(item: JSONObject) = NearbyHospital(
    item.optString("id"),
    listOf(item.optString("organization_name"), item.optString("name")).filter { it.isNotBlank() }.joinToString(" · "),
    item.optString("address"),
    item.optString("type").ifBlank { item.optString("service") },
    item.optDouble("lat").takeUnless { it.isNaN() },
    item.optDouble("lng").takeUnless { it.isNaN() },
    item.optDouble("distanceKm").takeUnless { it.isNaN() },
    item.optString("contactPhone"),
    item.optJSONArray("services")?.let { s -> (0 until s.length()).map { s.getString(it) }.toSet() }.orEmpty(),
    if (item.has("open")) item.optBoolean("open") else null,
    item.optString("hours"),
    verified = item.optBoolean("verified"),
)

/**
 * The query, filters and loaded list live in remembered state, so they last only while this screen
 * stays in composition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HospitalReferenceScreen(onBack: () -> Unit = {}, navigate: (String) -> Unit = {}) {
    val context = LocalContext.current
    val repository = remember { ServiceRepository(context) }
    // A saved location without coordinates is treated like none, which skips the load and shows
    // the set-location prompt.
    val location = remember { LocationRepository(context).saved()?.takeIf { it.hasCoordinates } }
    var hospitals by remember { mutableStateOf(listOf<NearbyHospital>()) }
    var query by remember { mutableStateOf("") }
    var filters by remember { mutableStateOf(HospitalFilters()) }
    var message by remember { mutableStateOf("") }
    // Keyed on location, which is remembered once, so the request runs a single time per visit to
    // the screen.
    LaunchedEffect(location) {
        if (location == null) return@LaunchedEffect
        try {
            // The !! rely on hasCoordinates meaning both values are present.
            val items = repository.nearby("Hospital", location.latitude!!, location.longitude!!).getJSONArray("items")
            hospitals = (0 until items.length()).map { nearbyHospital(items.getJSONObject(it)) }
            // This message only appears after a successful empty load; a failure below puts the
            // exception text here instead.
            if (hospitals.isEmpty()) message = "No open verified provider was found near this location."
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen cancels the load instead of showing the
            // cancellation as an error message.
            throw e
        } catch (e: Exception) {
            message = e.message.orEmpty()
        }
    }
    // The match is case-insensitive on name or address, and an empty query matches every item
    // because contains("") is true.
    val shown = hospitals.filter { filters.matches(it) && (it.name.contains(query, true) || it.address.contains(query, true)) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack, content = ComposableSingletonsHospitalReferenceScreen.backIcon)
            UiText("Nearby Hospital & Clinic", color = HCink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        AppTextField(
            query, { query = it }, Modifier.fillMaxWidth(),
            label = { UiText("Search hospital or clinic") },
            leadingIcon = ComposableSingletonsHospitalReferenceScreen.searchIcon,
            trailingIcon = if (query.isEmpty()) null else {
                { IconButton({ query = "" }, content = ComposableSingletonsHospitalReferenceScreen.clearSearchIcon) }
            },
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("All", "Hospital", "Clinic").forEach { type ->
                FilterChip(filters.type == type, { filters = filters.copy(type = type) }, { UiText(type) })
            }
            listOf("Open Now", "24 Hours").forEach { status ->
                FilterChip(filters.status == status, { filters = filters.copy(status = if (filters.status == status) "All" else status) }, { UiText(status) })
            }
            listOf(5f, 10f, 25f).forEach { km ->
                FilterChip(filters.distance == km, { filters = filters.copy(distance = km) }, { UiText(if (km >= 25f) "Any distance" else "${km.toInt()} km", translate = false) })
            }
        }
        // The filters and search stay visible here even though the list is empty.
        if (location == null) {
            UiText("Set your location first.", color = HCmuted)
            OutlinedButton({ navigate("Location") }) { UiText("Set your location") }
        }
        if (message.isNotBlank()) UiText(message, color = HCmuted)
        shown.forEach { hospital ->
            SectionCard(hospital.name, hospital.address) {
                // Locale.US keeps a dot decimal separator, so 3.456 becomes "3.5 km". A null
                // distance gives "", which the filter below drops along with a blank type or blank
                // hours.
                val distance = hospital.distance?.let { String.format(Locale.US, "%.1f km", it) }.orEmpty()
                UiText(listOf(hospital.type, distance, hospital.hours).filter { it.isNotBlank() }.joinToString(" · "), color = HCink, translate = false)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // runCatching keeps a failing startActivity, for example when no app handles
                    // the intent, from crashing the screen.
                    if (hospital.phone.isNotBlank()) OutlinedButton({ runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${hospital.phone}"))) } }) { UiText("Call") }
                    if (hospital.lat != null && hospital.lng != null) OutlinedButton({
                        // The coordinates are repeated in q so map apps place a marker. For
                        // example, lat 16.8 and lng 96.15 give "geo:16.8,96.15?q=16.8,96.15".
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${hospital.lat},${hospital.lng}?q=${hospital.lat},${hospital.lng}"))) }
                    }) { UiText("Directions") }
                }
            }
        }
    }
}
