/*
 * Shows a panel that first loads the bundled Yangon index on the IO dispatcher. Then, for each new
 * location fix, it looks up the nearest road, intersection, bus stop, landmark and hospital and
 * lists them with rounded distances. The same snapshot feeds the speech buttons: a where-am-I
 * sentence (road, intersection, stop and landmark, but not the hospital), the nearest stop, the
 * nearest hospital, and a repeat of the last utterance. A load failure, loading in progress, and a
 * missing fix each show their own line in place of the list. The buttons that need a snapshot stay
 * disabled until one exists.
 */
package com.example.onehealth.accessibility

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiText
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Where am I?": the nearest road, intersection, YBS stop, landmark and hospital or clinic in the
 * bundled Yangon city package for the current fix, shown and spoken on request.
 */
@Composable
fun YangonAmbientGuidancePanel(
    current: Location?,
    speaker: OneHealthSpeaker,
    speakerReady: Boolean,
    preferenceState: AccessibilityState,
) {
    val context = LocalContext.current
    // The application context is passed so the repository is not tied to this activity's context.
    val cityRepo = remember { YangonOfflineCityRepository(context.applicationContext) }
    var dataReady by remember { mutableStateOf(false) }
    var dataError by remember { mutableStateOf<String?>(null) }
    // Runs once per composition of the panel. dataReady turns on only on success, and a failure
    // with no message shows a fixed fallback text.
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { ensureYangonCityIndex(cityRepo) } }
            .onSuccess { dataReady = true }
            .onFailure { dataError = it.message ?: "Yangon Offline Data မဖတ်နိုင်ပါ" }
    }
    // Recomputed only when the fix or dataReady changes; null until the index is ready and a fix
    // exists. Any single lookup may return null, which the list shows as not found.
    val snapshot = remember(current, dataReady) {
        val location = current?.takeIf { dataReady } ?: return@remember null
        val lat = location.latitude
        val lon = location.longitude
        AmbientSnapshot(
            road = cityRepo.nearestRoad(lat, lon),
            intersection = cityRepo.nearestIntersection(lat, lon),
            stop = cityRepo.nearestBusStop(lat, lon),
            hospital = cityRepo.nearestHospital(lat, lon),
            landmark = cityRepo.nearestLandmark(lat, lon),
        )
    }

    // interrupt = true cuts off speech in progress; the haptic pulse follows only when the
    // member's preference has it on.
    fun say(text: String) {
        speaker.speak(text, interrupt = true)
        if (preferenceState.hapticFeedback) AccessibilityHaptics.navigation(context)
    }

    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText("Yangon Offline Guide", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                if (dataReady) {
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = Brand.teal.copy(alpha = 0.12f),
                        content = ComposableSingletonsYangonAmbientGuidance.readyBadgeContent,
                    )
                }
            }
            when {
                // Branch order matters: after a failure dataReady never turns on, so the error
                // line replaces the progress bar for good.
                dataError != null -> UiText(dataError.orEmpty(), color = MaterialTheme.colorScheme.error)
                !dataReady -> LinearProgressIndicator(Modifier.fillMaxWidth())
                snapshot == null -> UiText("GPS ကို စောင့်နေပါသည်…", color = Brand.muted)
                else -> {
                    // Roads, stops, landmarks and hospitals show spokenName; intersections show
                    // label. Distances are rounded to whole meters, so 42.6 shows as 43 m.
                    AmbientLine("လမ်း", snapshot.road?.let { "${it.item.spokenName} · ${it.distanceMeters.roundToInt()} m" })
                    AmbientLine("လမ်းဆုံ", snapshot.intersection?.let { "${it.item.label} · ${it.distanceMeters.roundToInt()} m" })
                    AmbientLine("YBS မှတ်တိုင်", snapshot.stop?.let { "${it.item.spokenName} · ${it.distanceMeters.roundToInt()} m" })
                    AmbientLine("အမှတ်အသားနေရာ", snapshot.landmark?.let { "${it.item.spokenName} · ${it.distanceMeters.roundToInt()} m" })
                    AmbientLine("ဆေးရုံ / ဆေးခန်း", snapshot.hospital?.let { "${it.item.spokenName} · ${it.distanceMeters.roundToInt()} m" })
                }
            }
            // Buttons that speak from the snapshot need both the speaker and a snapshot; the
            // repeat button needs only the speaker.
            val ready = speakerReady && snapshot != null
            Button(
                onClick = { snapshot?.let { say(it.whereAmISpeech()) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready,
                content = ComposableSingletonsYangonAmbientGuidance.whereAmIButtonContent,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { if (!speaker.repeatLast(true)) speaker.speak("ပြန်ဖတ်ရန် နောက်ဆုံးအသံ မရှိသေးပါ", true) },
                    modifier = Modifier.weight(1f),
                    enabled = speakerReady,
                    content = ComposableSingletonsYangonAmbientGuidance.repeatButtonContent,
                )
                OutlinedButton(
                    onClick = { snapshot?.let { say(nearbySpeech("အနီးဆုံးမှတ်တိုင်", it.stop?.let { s -> s.item.spokenName to s.distanceMeters })) } },
                    modifier = Modifier.weight(1f),
                    enabled = ready,
                    content = ComposableSingletonsYangonAmbientGuidance.nearestStopButtonContent,
                )
            }
            OutlinedButton(
                onClick = { snapshot?.let { say(nearbySpeech("အနီးဆုံးဆေးရုံ", it.hospital?.let { h -> h.item.spokenName to h.distanceMeters })) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready,
                content = ComposableSingletonsYangonAmbientGuidance.nearestHospitalButtonContent,
            )
        }
    }
}

@Composable
private fun AmbientLine(title: String, value: String?) {
    Column {
        UiText(title, color = Brand.muted, fontSize = 12.sp)
        UiText(value ?: "မတွေ့သေးပါ", maxLines = 2, fontWeight = FontWeight.Bold)
    }
}

/**
 * Builds the title, the place name and the distance rounded to meters; a null place gives the
 * title with the not-found wording. Example: a place 149.5 m away is spoken as 150, since
 * roundToInt rounds halves up.
 */
private fun nearbySpeech(title: String, place: Pair<String, Double>?): String =
    place?.let { (name, meters) -> "$title $name သို့ ${meters.roundToInt()} မီတာခန့်" } ?: "$title မတွေ့သေးပါ"

/** The road first, then what is near it, joined by the Myanmar sentence separator. */
private fun AmbientSnapshot.whereAmISpeech(): String = listOfNotNull(
    road?.let { "လက်ရှိ ${it.item.spokenName} ပေါ်တွင် ရှိပါသည်" },
    intersection?.let { nearbySpeech("လမ်းဆုံ", it.item.label to it.distanceMeters) },
    stop?.let { nearbySpeech("အနီးဆုံးမှတ်တိုင်", it.item.spokenName to it.distanceMeters) },
    landmark?.let { nearbySpeech("အမှတ်အသားနေရာ", it.item.spokenName to it.distanceMeters) },
).ifEmpty { listOf("အနီးတွင် သိမ်းထားသော လမ်း data မတွေ့သေးပါ") }.joinToString("။ ")
