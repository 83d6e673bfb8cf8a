/*
 * Shows an offline walking-guidance screen. It loads saved routes from a repository and, while
 * location permission is held, follows the device's position through the fused location provider.
 * For each new fix it finds the selected route's nearest point by haversine distance and speaks an
 * announcement when that point changes and is within 90 metres. The current fix, the selected
 * route id and the last announced index are Compose state shared by the location callback, the
 * guidance effect and the click handlers. A successful route import reloads the list, and
 * OfflineRouteMap draws the selected route scaled into a canvas.
 */
package com.example.onehealth.accessibility

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiText
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Great-circle distance by the haversine formula. Example: two points 0.001° of latitude apart on
 * the same meridian give dLat ≈ 1.745e-5 rad, so the result is 2 × 6,371,000 × asin(8.727e-6) ≈
 * 111.2 m.
 */
private fun distanceMeters(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    // Mean Earth radius in metres, which makes the returned distance metres.
    val r = 6_371_000.0
    val p1 = Math.toRadians(aLat)
    val p2 = Math.toRadians(bLat)
    val dLat = Math.toRadians(bLat - aLat)
    val dLon = Math.toRadians(bLon - aLon)
    // Each sine is squared by pow(2.0). The cosine factor shrinks the longitude term toward the
    // poles.
    val haversine = sin(dLat / 2).pow(2.0) + cos(p1) * cos(p2) * sin(dLon / 2).pow(2.0)
    return 2 * r * asin(sqrt(haversine))
}

/**
 * Builds the spoken sentence from three parts: a prefix chosen by point kind, the label with the
 * rounded distance, and the instruction if it has any text.
 */
private fun announcement(point: OfflineRoutePoint, distance: Double): String {
    // roundToInt rounds half up, so 42.5 m becomes 43. The clamp keeps the spoken number from
    // going below 0.
    val rounded = distance.roundToInt().coerceAtLeast(0)
    // Lowercasing first means "Bus_Stop" and "STOP" match too. Any kind not listed gets an empty
    // prefix, so the sentence starts with the label.
    val kind = when (point.kind.lowercase()) {
        "bus_stop", "stop" -> "မှတ်တိုင် "
        "intersection" -> "လမ်းဆုံ "
        "landmark" -> "အမှတ်အသားနေရာ "
        else -> ""
    }
    // A blank or missing instruction adds nothing. Otherwise the trimmed text is appended after a
    // separator and a space.
    val instruction = point.instruction.trim().takeIf { it.isNotBlank() }?.let { "။ $it" }.orEmpty()
    return "$kind${point.label} သို့ $rounded မီတာခန့် ကျန်ပါသည်$instruction"
}

/**
 * Entry composable for the guidance screen; onBack runs only from the top-left back button.
 */
@Composable
fun OfflineGuidanceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // With no keys, remember creates the repository and preferences once for this composition.
    // Both get the application context, not the activity.
    val repo = remember { OfflineRouteRepository(context.applicationContext) }
    val preferences = remember { AccessibilityPreferences(context.applicationContext) }
    // This snapshot is replaced only after a successful import; it is not re-read on
    // recomposition.
    var routes by remember { mutableStateOf(repo.routes()) }
    // When there are no routes the id is the empty string. `selected` then falls back to the first
    // route, or null.
    var selectedId by remember { mutableStateOf(routes.firstOrNull()?.id ?: "") }
    // Recomputed on every recomposition. If selectedId matches no route, the first route is used,
    // so this is null only when the list is empty.
    val selected = routes.firstOrNull { it.id == selectedId } ?: routes.firstOrNull()
    var notice by remember { mutableStateOf<String?>(null) }
    var current by remember { mutableStateOf<Location?>(null) }
    // The value -1 means nothing announced yet. No point index is negative, so any nearest point
    // counts as new.
    var lastAnnouncedPointIndex by remember { mutableIntStateOf(-1) }
    // Either fine or coarse permission is enough. This is only the value at first composition; the
    // permission launcher result overwrites it later.
    var permissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Read on every recomposition, so preference changes reach the effects and click handlers
    // below.
    val preferenceState = preferences.state()
    var speakerReady by remember { mutableStateOf(false) }
    var myanmarVoiceAvailable by remember { mutableStateOf(true) }
    // Keyed on the voice language, so choosing a different language builds a new speaker. Its
    // callback writes readiness and voice availability into state.
    val speaker = remember(preferenceState.voiceLanguage) {
        OneHealthSpeaker(context.applicationContext, preferenceState.voiceLanguage) { ready, available ->
            speakerReady = ready
            myanmarVoiceAvailable = available
        }
    }
    // Keyed on the speaker, so a replaced instance, or the last one when the screen leaves, is
    // shut down.
    DisposableEffect(speaker) { onDispose { speaker.shutdown() } }

    // A permission missing from the result map compares as not true, so it counts as denied.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        permissionGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    }

    // A null uri means the picker was cancelled, and nothing changes.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // On success, the routes are reloaded and the first route is selected. The value
            // import returns is shown in the notice. On failure, the exception message, if any, is
            // shown instead.
            repo.import(uri)
                .onSuccess {
                    routes = repo.routes()
                    selectedId = routes.firstOrNull()?.id ?: ""
                    notice = "Offline လမ်းညွှန် route $it ခု သိမ်းပြီးပါပြီ။"
                    if (preferenceState.hapticFeedback) AccessibilityHaptics.success(context)
                }
                .onFailure { notice = "Route package မဖတ်နိုင်ပါ။ ${it.message.orEmpty()}" }
        }
    }

    // Keyed on permissionGranted. While it is false an empty disposer is returned. When it turns
    // true, updates start, and they are removed when the key changes again or the screen leaves.
    DisposableEffect(permissionGranted) {
        if (!permissionGranted) return@DisposableEffect onDispose { }
        val client = LocationServices.getFusedLocationProviderClient(context)
        // High-accuracy fixes about every 4 s, never faster than 2 s apart, and only after at
        // least 5 m of movement.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            4_000L,
        ).setMinUpdateIntervalMillis(2_000L).setMinUpdateDistanceMeters(5f).build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only a non-null last location replaces `current`, which in turn drives the
                // nearest-point recomputation.
                result.lastLocation?.let { current = it }
            }
        }
        // Callbacks run on the main looper, so `current` is written on the main thread.
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        onDispose { client.removeLocationUpdates(callback) }
    }

    // Recomputed when a new fix arrives or the selected route changes. The result is a Triple of
    // index, point and distance for the closest point. It is null with no fix, with no route, or
    // when the route has no points, because minByOrNull on an empty list gives null.
    val nearestIndex = remember(current, selected) {
        val location = current ?: return@remember null
        val route = selected ?: return@remember null
        route.points.mapIndexed { index, point ->
            Triple(
                index,
                point,
                distanceMeters(location.latitude, location.longitude, point.latitude, point.longitude),
            )
        }.minByOrNull { it.third }
    }

    // Proactive guidance: speak once when the nearest GPS point changes and user is within 90m.
    LaunchedEffect(nearestIndex?.first, nearestIndex?.third, preferenceState.voiceGuidance) {
        // The effect restarts whenever the nearest index, its distance or the voice-guidance
        // setting changes, so most new fixes re-run this check. speakerReady is read here but is
        // not a key.
        val nearest = nearestIndex ?: return@LaunchedEffect
        if (!preferenceState.voiceGuidance || !speakerReady) return@LaunchedEffect
        // Example: with point 2 already announced, nearest point 3 at 120 m is skipped. At 85 m it
        // is spoken and 3 is recorded, and later fixes at 40 m stay silent until a different point
        // becomes nearest.
        if (nearest.first != lastAnnouncedPointIndex && nearest.third <= 90.0) {
            speaker.speak(announcement(nearest.second, nearest.third), interrupt = true)
            lastAnnouncedPointIndex = nearest.first
            if (preferenceState.hapticFeedback) AccessibilityHaptics.navigation(context)
        }
    }

    // The whole screen scrolls, so the route list, map and notices stay reachable on small
    // displays.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has a null description because the button's semantics already carry the
            // spoken label.
            IconButton(
                onClick = onBack,
                modifier = Modifier.semantics { contentDescription = "နောက်သို့ ပြန်ရန်" },
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Column(Modifier.weight(1f)) {
                UiText("Offline Direction Map", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                UiText("မျက်မမြင်အသုံးပြုသူများအတွက် GPS + အသံလမ်းညွှန်", color = Brand.muted)
            }
        }

        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Brand.teal.copy(alpha = 0.08f)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                UiText("Internet မရှိလည်း အလုပ်လုပ်ရန်", fontWeight = FontWeight.Bold)
                UiText(
                    "Yangon လမ်း၊ လမ်းဆုံ၊ YBS မှတ်တိုင်နဲ့ landmark data ကို App ထဲမှာ Offline အဖြစ်သိမ်းထားပြီး GPS ကိုသာအသုံးပြုပါမယ်။ နီးလာတိုင်း မြန်မာလို အသံပြောနိုင်ပါတယ်။",
                    color = Brand.muted,
                )
                // myanmarVoiceAvailable starts true, so this warning appears only after the
                // speaker callback reports the voice missing.
                if (!myanmarVoiceAvailable) {
                    UiText(
                        "ဒီဖုန်းရဲ့ TTS engine မှာ မြန်မာအသံ မတွေ့သေးပါ။ Myanmar offline voice ထည့်ရန်လိုပါမယ်။",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }

        // Receives the same fix, speaker, readiness flag and preferences used by the guidance
        // effect above.
        YangonAmbientGuidancePanel(current, speaker, speakerReady, preferenceState)

        UiText("Custom Offline Route", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The picker offers only JSON and plain-text documents.
        Button(
            onClick = { importLauncher.launch(arrayOf("application/json", "text/plain")) },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Offline route package ထည့်ရန်" },
        ) { UiText("Import") }

        // Shown only while permission is missing. Once granted, the button disappears and the
        // location effect starts updates.
        if (!permissionGranted) {
            Button(
                onClick = {
                    locationLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { UiText("Location ခွင့်ပြုရန်") }
        }

        // With no saved routes, an explanatory card replaces the list, the map and the
        // nearest-point card.
        if (routes.isEmpty()) {
            Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    UiText("Offline route မရှိသေးပါ", fontWeight = FontWeight.Bold)
                    UiText(
                        "ကွန်ပျူတာ/AI တွင် တည်ဆောက်ထားသော route package ကို ယူဆောင် import ပြုလုပ်ခြင်းဖြင့် Internet မရသည့် GPS guidance အဖြစ် အသံ/မြေပုံ ချက်ချင်း ပြန်လုပ်ပေးပါမည်။",
                    )
                }
            }
        } else {
            UiText("သိမ်းထားသော လမ်းကြောင်းများ", fontWeight = FontWeight.Bold)
            // One selectable card per route. The card colour and the radio state both compare
            // against `selected`, so the fallback first route shows as chosen.
            routes.forEach { route ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Resetting the index matters when switching routes. If index 0 was
                            // announced on one route, index 0 of the next route would otherwise
                            // never be spoken.
                            selectedId = route.id
                            lastAnnouncedPointIndex = -1
                        }
                        .semantics {
                            // The whole card acts as the radio control for accessibility services,
                            // which is why the RadioButton below has a null onClick.
                            role = Role.RadioButton
                            contentDescription = "${route.name}, ${route.destination}"
                        },
                    shape = RoundedCornerShape(14.dp),
                    color = if (route.id == selected?.id) Brand.teal.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = route.id == selected?.id, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            UiText(route.name, fontWeight = FontWeight.Bold)
                            if (route.destination.isNotBlank()) UiText(route.destination, color = Brand.muted)
                            UiText("${route.points.size} guidance points", color = Brand.muted, fontSize = 12.sp)
                        }
                    }
                }
            }

            // The map and the nearest-point card appear only for a selected route. The card also
            // needs a fix, so it stays hidden until one arrives.
            selected?.let { route ->
                OfflineRouteMap(route = route, current = current)
                val nearest = nearestIndex
                if (nearest != null) {
                    val point = nearest.second
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Brand.teal.copy(alpha = 0.08f)) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            UiText("လက်ရှိအနီးဆုံး လမ်းညွှန်မှတ်", fontWeight = FontWeight.Bold)
                            UiText(point.label, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            UiText("${nearest.third.roundToInt()} m", color = Brand.teal, fontWeight = FontWeight.Bold)
                            if (point.instruction.isNotBlank()) UiText(point.instruction)
                            // Manual speaking skips the 90 m limit and the voice-guidance and
                            // readiness checks, and it leaves lastAnnouncedPointIndex unchanged.
                            Button(
                                onClick = {
                                    speaker.speak(announcement(point, nearest.third), interrupt = true)
                                    if (preferenceState.hapticFeedback) AccessibilityHaptics.navigation(context)
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { UiText("Speak") }
                        }
                    }
                }
            }
        }

        // The notice stays visible until the next import replaces it.
        notice?.let { UiText(it, color = Brand.teal, fontWeight = FontWeight.SemiBold) }
        UiText(
            "Safety: GPS accuracy ကျဆင်းနိုင်သောကြောင့် လမ်းကူးရာမှာ အသံလမ်းညွှန်တစ်ခုတည်းကို မယုံကြည်ဘဲ ပတ်ဝန်းကျင်အသံ၊ tactile paving နဲ့ လူကူညီမှုတို့ကိုလည်း အသုံးပြုပါ။",
            color = Brand.muted,
            fontSize = 12.sp,
        )
    }
}

/**
 * Draws the route as a polyline scaled to its own latitude/longitude bounding box, adds the
 * current position when it falls inside that box, and lists the first points below the canvas.
 */
@Composable
private fun OfflineRouteMap(route: OfflineRoute, current: Location?) {
    val teal = Brand.teal
    val dotColor = MaterialTheme.colorScheme.primary
    val currentColor = MaterialTheme.colorScheme.error
    Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            UiText("Offline Map", fontWeight = FontWeight.Bold)
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .background(Color.Transparent)
                    .semantics { contentDescription = "Offline route map for ${route.name}" },
            ) {
                val lats = route.points.map { it.latitude }
                val lons = route.points.map { it.longitude }
                // An empty route has no extremes, so the box defaults to 0..1 on both axes.
                var minLat = lats.minOrNull() ?: 0.0
                var maxLat = lats.maxOrNull() ?: 1.0
                var minLon = lons.minOrNull() ?: 0.0
                var maxLon = lons.maxOrNull() ?: 1.0
                // A span under 0.00001° is widened on both sides to avoid dividing by zero.
                // Example: a single point at latitude 16.8 gives a span of 16.79999 to 16.80001.
                if (abs(maxLat - minLat) < 0.00001) { minLat -= 0.00001; maxLat += 0.00001 }
                if (abs(maxLon - minLon) < 0.00001) { minLon -= 0.00001; maxLon += 0.00001 }
                fun point(lat: Double, lon: Double): Offset {
                    // Longitude maps linearly into 7%–93% of the width: minLon gives x = 0.07w and
                    // maxLon gives 0.93w.
                    val x = ((lon - minLon) / (maxLon - minLon)).toFloat() * size.width * 0.86f + size.width * 0.07f
                    // Latitude is flipped because canvas y grows downward: minLat lands at 0.93h,
                    // near the bottom, and maxLat at 0.07h.
                    val y = size.height * 0.93f - ((lat - minLat) / (maxLat - minLat)).toFloat() * size.height * 0.86f
                    return Offset(x, y)
                }
                // Lines join consecutive points only, so a one-point route draws a dot with no
                // line.
                route.points.zipWithNext().forEach { (a, b) ->
                    drawLine(teal, point(a.latitude, a.longitude), point(b.latitude, b.longitude), strokeWidth = 8f)
                }
                route.points.forEach { p -> drawCircle(dotColor, radius = 8f, center = point(p.latitude, p.longitude)) }
                // The position is drawn only inside the route's bounding box. Outside it, the
                // scaling would place the dot beyond the margins or off the canvas.
                current?.let { c ->
                    if (c.latitude in minLat..maxLat && c.longitude in minLon..maxLon) {
                        drawCircle(currentColor, radius = 13f, center = point(c.latitude, c.longitude))
                    }
                }
            }
            // At most six points are listed. Unlike announcement, only stop and intersection kinds
            // get their own label here; every other kind, landmark included, falls to the else
            // label.
            route.points.take(6).forEachIndexed { index, point ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UiText("${index + 1}.", color = Brand.teal, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    UiText(point.label, maxLines = 2, modifier = Modifier.weight(1f))
                    UiText(
                        when (point.kind.lowercase()) {
                            "bus_stop", "stop" -> "မှတ်တိုင်"
                            "intersection" -> "လမ်းဆုံ"
                            else -> "လမ်း"
                        },
                        color = Brand.muted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}
