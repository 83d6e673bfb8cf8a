/*
 * Lets the user pick a YBS bus route from an offline repository, follows the device location while
 * location permission is held, and shows and speaks progress along the chosen route. The city
 * index is loaded once on the IO dispatcher, then the route list fills and is filtered as the user
 * types. Picking a route sets selectedRouteId, and each location fix updates currentLocation. The
 * two together recompute selectedProgress, which a keyed effect turns into arrival or deviation
 * announcements. lastArrivedStopId and lastDeviationAnnouncementMs are shared between that effect
 * and the reset button to keep announcements from repeating, and the speaker is rebuilt per voice
 * language and shut down when replaced or disposed.
 */
package com.example.onehealth.accessibility

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Entry composable for the screen; onBack is only wired to the header back button.
 */
@Composable
fun YbsTravelAssistantScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one preferences object and one repository across recompositions, both built
    // on the application context; state() is read again on every recomposition so toggles apply
    // immediately.
    val preferences = remember { AccessibilityPreferences(context.applicationContext) }
    val state = preferences.state()
    val repository = remember { YangonOfflineCityRepository(context.applicationContext) }

    // dataReady turns true only after the index loads successfully, and every repository query
    // below is gated on it; dataError holds the load failure text instead.
    var dataReady by remember { mutableStateOf(false) }
    var dataError by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // Each assignment to routes caps the list at 12 entries.
    var routes by remember { mutableStateOf(emptyList<OfflineYbsRoute>()) }
    // An empty string means no route is selected; this is the only rememberSaveable value here, so
    // the choice survives recreation while location, routes and announcement memory start over.
    var selectedRouteId by rememberSaveable { mutableStateOf("") }
    var currentLocation by remember { mutableStateOf<Location?>(null) }
    // Initial permission state: either fine or coarse location counts as granted.
    var locationGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        )
    }
    var voiceReady by remember { mutableStateOf(false) }
    // Starts true so the missing-voice warning stays hidden until the speaker's callback reports
    // otherwise.
    var myanmarTtsReady by remember { mutableStateOf(true) }

    // Keyed on the voice language, so a language change builds a new speaker; the DisposableEffect
    // below is keyed on the speaker and shuts the old one down at that moment.
    val speaker = remember(state.voiceLanguage) {
        OneHealthSpeaker(context.applicationContext, state.voiceLanguage) { engineReady, hasMyanmar ->
            voiceReady = engineReady
            myanmarTtsReady = hasMyanmar
        }
    }
    DisposableEffect(speaker) { onDispose { speaker.shutdown() } }

    // The Unit key runs this once each time the screen enters composition; the index is built off
    // the main thread, and routes is filled only after withContext returns.
    LaunchedEffect(Unit) {
        runCatching {
            withContext(Dispatchers.IO) { ensureYbsCityIndex(repository) }
        }.onSuccess {
            dataReady = true
            // Called without a query, so this is the unfiltered list, trimmed to 12.
            routes = repository.ybsRoutes().take(12)
        }.onFailure { failure ->
            dataError = failure.message ?: "YBS Offline Data မဖတ်နိုင်ပါ"
        }
    }

    // A permission absent from the result map gives null, which the == true comparison treats as
    // denied; a grant flips locationGranted and restarts the location effect below.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        locationGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
    }

    // Keyed on locationGranted, so updates start as soon as permission arrives and nothing is
    // registered while it is missing.
    DisposableEffect(locationGranted) {
        if (!locationGranted) return@DisposableEffect onDispose { }
        val client = LocationServices.getFusedLocationProviderClient(context)
        // High-accuracy updates roughly every 3.5 s, never faster than 1.8 s, and only after
        // moving at least 5 m.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3_500)
            .setMinUpdateIntervalMillis(1_800)
            .setMinUpdateDistanceMeters(5f)
            .build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { currentLocation = it }
            }
        }
        // Callbacks arrive on the main looper, so currentLocation is written on the UI thread;
        // onDispose unregisters the same callback instance when the key changes or the screen
        // leaves.
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        onDispose { client.removeLocationUpdates(callback) }
    }

    // Recomputed only when location, selected route or data readiness changes, and null whenever
    // any of the three is missing.
    val selectedProgress = remember(currentLocation, selectedRouteId, dataReady) {
        val location = currentLocation
        if (!dataReady || location == null || selectedRouteId.isBlank()) {
            null
        } else {
            repository.ybsProgress(
                routeId = selectedRouteId,
                lat = location.latitude,
                lon = location.longitude,
            )
        }
    }

    // Remembers the last stop announced as reached so the same stop is not spoken twice; the reset
    // button clears it.
    var lastArrivedStopId by remember { mutableStateOf("") }
    // Starting at 0 means the first deviation is announced at once, provided the device has been
    // up at least 45 s.
    var lastDeviationAnnouncementMs by remember { mutableLongStateOf(0L) }

    // The effect restarts whenever one of these keys changes; a continuing deviation is only
    // re-checked when a key changes, for example a new accuracy value.
    LaunchedEffect(
        selectedProgress?.nearestStop?.item?.id,
        selectedProgress?.nextStop?.id,
        selectedProgress?.deviated,
        currentLocation?.accuracy,
        voiceReady,
        state.voiceGuidance,
    ) {
        val progress = selectedProgress ?: return@LaunchedEffect
        // Speech needs a ready engine and both the voice and offline guidance preferences switched
        // on.
        if (!voiceReady || !state.voiceGuidance || !state.offlineGuidance) return@LaunchedEffect
        val accuracy = currentLocation?.takeIf { it.hasAccuracy() }?.accuracy
        // Fixes reporting worse than 45 m accuracy are ignored, but a fix with no accuracy value
        // still passes.
        if (accuracy != null && accuracy > 45f) return@LaunchedEffect

        // elapsedRealtime is monotonic, so wall-clock changes cannot break the 45 s throttle.
        val nowMs = SystemClock.elapsedRealtime()
        val arrival = progress.nearestStop
        // Example: at 30 m from stop A, A is announced once; later fixes at 20 m are skipped
        // because A is already stored; reaching B within 45 m announces B.
        if (arrival != null && arrival.distanceMeters <= 45.0 && arrival.item.id != lastArrivedStopId) {
            // The next-stop clause is appended only when the next stop has a non-blank spoken
            // name, otherwise it is empty.
            val next = progress.nextStop?.spokenName?.takeIf { it.isNotBlank() }?.let { "။ နောက်မှတ်တိုင် $it ဖြစ်ပါသည်" }.orEmpty()
            speaker.speak("${arrival.item.spokenName} မှတ်တိုင်အနီး ရောက်ပါပြီ$next", interrupt = false)
            lastArrivedStopId = arrival.item.id
            if (state.hapticFeedback) AccessibilityHaptics.navigation(context)
        } else if (progress.deviated && nowMs - lastDeviationAnnouncementMs >= 45_000L) {
            speaker.speak(
                "YBS ${progress.route.id} သတ်မှတ်လမ်းကြောင်းမှ ${progress.distanceToRouteMeters.roundToInt()} မီတာခန့် ဝေးနေပါသည်။ လမ်းကြောင်းကို ပြန်လည်စစ်ဆေးပါ",
                interrupt = false,
            )
            lastDeviationAnnouncementMs = nowMs
            if (state.hapticFeedback) AccessibilityHaptics.attention(context)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = "နောက်သို့ ပြန်ရန်" },
            ) { UiIcon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
            Column(modifier = Modifier.weight(1f)) {
                UiText("YBS Travel Assistant", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                UiText(
                    "Offline မှတ်တိုင် + Route Deviation + မြန်မာ Voice",
                    color = Brand.muted,
                )
            }
        }

        Surface(
            shape = RoundedCornerShape(18.dp),
            color = Brand.teal.copy(alpha = 0.08f),
        ) {
            UiText(
                "ဒီနေရာမှ YBS မှတ်တိုင်တွင်းရှိ လက်ရှိနေရာ၊ နောက်မှတ်တိုင်နှင့် သတ်မှတ်လမ်းကြောင်းပေါ် မရှိ/မှားယွင်းနိုင်မှုကို အသံနှင့် screen reader ဖြင့် ကြားရပါမည်။",
                modifier = Modifier.padding(14.dp),
                color = Brand.muted,
                fontSize = 13.sp,
            )
        }

        // Shown only when the chosen voice language is "my" and the engine reported no Myanmar
        // voice.
        if (!myanmarTtsReady && state.voiceLanguage == "my") {
            UiText(
                "ဒီဖုန်းတွင် Myanmar TTS voice မတွေ့သေးပါ။",
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (!locationGranted) {
            Button(
                onClick = {
                    permissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp),
                enabled = true,
            ) { UiText("Allow location access") }
        }

        // Filtering runs synchronously on each keystroke; before the data is ready the list stays
        // empty.
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                routes = if (dataReady) repository.ybsRoutes(it).take(12) else emptyList()
            },
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = false) { contentDescription = "YBS လိုင်းနံပါတ် ရိုက်ထည့်ရန်" },
            label = { UiText("YBS Route") },
            leadingIcon = { UiIcon(Icons.Outlined.Search, null) },
            singleLine = true,
        )

        // A load error replaces the progress bar; the bar stays until data is ready.
        if (dataError != null) {
            UiText(dataError.orEmpty(), color = MaterialTheme.colorScheme.error)
        } else if (!dataReady) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // With no route selected, the screen shows a tappable list of at most 8 of the up to 12
        // loaded routes.
        if (selectedRouteId.isBlank()) {
            UiText("ရွေးချယ်ရန် YBS လမ်းကြောင်းများ", fontWeight = FontWeight.Bold)
            routes.take(8).forEach { route ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Setting the id recomputes selectedProgress as soon as a location is
                            // known, and switches the screen to the progress card.
                            selectedRouteId = route.id
                            speaker.speak("YBS ${route.id} လမ်းကြောင်းကို ရွေးချယ်ပြီးပါပြီ", true)
                        }
                        .semantics(mergeDescendants = false) {
                            contentDescription = "YBS ${route.id}. ${route.name}. ရွေးချယ်ရန်"
                        },
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Surface(shape = RoundedCornerShape(10.dp), color = Brand.teal.copy(alpha = 0.12f)) {
                            UiText(
                                "YBS ${route.id}",
                                color = Brand.teal,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        UiText(route.name, maxLines = 2, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        UiIcon(Icons.Outlined.ChevronRight, null)
                    }
                }
            }
        } else {
            val progress = selectedProgress
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Falls back to a repository lookup by id while progress is still null, for
                    // example before the first GPS fix, using the first match.
                    val route = progress?.route ?: repository.ybsRoutes(selectedRouteId).firstOrNull()
                    UiText("YBS $selectedRouteId", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Brand.teal)
                    route?.name?.let { UiText(it, color = Brand.muted, maxLines = 3) }
                    // With a location but a null progress, only the header and the reset button
                    // are shown.
                    if (currentLocation == null) {
                        UiText("GPS ကို စောင့်နေပါသည်…", color = Brand.muted)
                    } else if (progress != null) {
                        // The 45 m label uses the rounded value while the speech gate uses the raw
                        // one, so 45.4 m is labelled normal here but still suppresses
                        // announcements.
                        val accuracy = currentLocation?.takeIf { it.hasAccuracy() }?.accuracy?.roundToInt()
                        if (accuracy != null) {
                            UiText(
                                if (accuracy <= 45) "GPS accuracy ±$accuracy m" else "GPS accuracy နည်းနေပါသည် ±$accuracy m",
                                fontSize = 11.sp,
                                color = if (accuracy <= 45) Brand.muted else MaterialTheme.colorScheme.error,
                            )
                        }
                        GuidanceRouteLine(
                            Icons.Outlined.DirectionsBus,
                            "လက်ရှိအနီးဆုံးမှတ်တိုင်",
                            progress.nearestStop?.let {
                                "${it.item.spokenName} · ${it.distanceMeters.roundToInt()} m"
                            } ?: "မတွေ့သေးပါ",
                        )
                        GuidanceRouteLine(Icons.Outlined.SkipNext, "နောက်မှတ်တိုင်", progress.nextStop?.spokenName ?: "မသတ်မှတ်နိုင်သေးပါ")
                        GuidanceRouteLine(
                            Icons.Outlined.PinDrop,
                            "ကျန်မှတ်တိုင်",
                            "${progress.stopsRemaining} ခု",
                        )
                        GuidanceRouteLine(
                            icon = Icons.Outlined.Route,
                            title = "Route Distance",
                            value = "${progress.distanceToRouteMeters.roundToInt()} m" +
                                if (progress.deviated) " · လမ်းကြောင်းမှ လွဲနေပါသည်" else " · လမ်းကြောင်းအတွင်း",
                        )
                        // Both voice buttons stay disabled until the speech engine reports ready.
                        Button(
                            onClick = { speaker.speak(progress.statusSpeech(), true) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 54.dp)
                                .semantics(mergeDescendants = false) { contentDescription = "YBS ခရီးစဉ်အခြေအနေကို အသံဖြင့် ပြောရန်" },
                            enabled = voiceReady,
                        ) { UiText("Speak trip status") }
                        OutlinedButton(
                            onClick = {
                                if (!speaker.repeatLast(true)) {
                                    speaker.speak("ပြန်ဖတ်ရန် နောက်ဆုံးအသံ မရှိသေးပါ", true)
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            enabled = voiceReady,
                        ) { UiText("Repeat last message") }
                    }

                    // Clears the selection, the arrival memory and the query, then reloads the
                    // default list. lastDeviationAnnouncementMs is left as is, so the 45 s
                    // throttle carries over to the next route.
                    TextButton(
                        onClick = {
                            selectedRouteId = ""
                            lastArrivedStopId = ""
                            query = ""
                            routes = if (dataReady) repository.ybsRoutes().take(12) else emptyList()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = true,
                    ) { UiText("Choose another route") }
                }
            }
        }

        UiText(
            "Safety: ဒီ feature က မှတ်တိုင်နှင့် route guidance အတွက်သာဖြစ်ပြီး လမ်းကူးရန် safe/unsafe ဆုံးဖြတ်မပေးပါ။",
            color = Brand.muted,
            fontSize = 11.sp,
        )
    }
}

/**
 * Builds the on-demand status sentence from parts joined with the Myanmar sentence separator. The
 * route name falls back to "YBS" plus the id when blank. The nearest-stop part needs nearestStop,
 * the next-stop and remaining-count parts both need nextStop, and the deviation part comes last.
 * With a nearest and a next stop and no deviation, this gives four parts.
 */
private fun OfflineYbsProgress.statusSpeech(): String {
    val routeName = route.name.takeIf { it.isNotBlank() } ?: "YBS ${route.id}"
    val nearest = nearestStop?.item
    val next = nextStop
    val builder = mutableListOf<String>()
    builder += "$routeName လမ်းကြောင်းကို စောင့်ကြည့်နေပါသည်"
    if (nearest != null) {
        builder += "အနီးဆုံးမှတ်တိုင် ${nearest.spokenName} သို့ ${nearestStop.distanceMeters.roundToInt()} မီတာခန့်"
    }
    if (next != null) {
        builder += "နောက်မှတ်တိုင် ${next.spokenName}"
        builder += "ခန့်မှန်းအားဖြင့် မှတ်တိုင် $stopsRemaining ခု ကျန်ပါသည်"
    }
    if (deviated) {
        builder += "သတ်မှတ် YBS လမ်းကြောင်းမှ ${distanceToRouteMeters.roundToInt()} မီတာခန့် ဝေးနေပါသည်"
    }
    return builder.joinToString("။ ")
}

/**
 * One labelled row in the progress card: a teal icon without a description, so screen readers read
 * only the small muted title and the bold value, which is cut off at three lines.
 */
@Composable
private fun GuidanceRouteLine(icon: ImageVector, title: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        UiIcon(icon, null, Modifier.size(22.dp), Brand.teal)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            UiText(title, color = Brand.muted, fontSize = 12.sp)
            UiText(value, maxLines = 3, fontWeight = FontWeight.Bold)
        }
    }
}
