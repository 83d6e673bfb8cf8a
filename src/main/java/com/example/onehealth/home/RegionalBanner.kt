/*
 * Shows a region-specific banner image inside a carousel of scheduled banners, choosing the region
 * from a manually saved location or, when none is saved, from the device's location. The
 * composable seeds its state from cached art and playlists, then calls refreshRegionalBanner when
 * its effect starts, on each resume, every minute while resumed, and whenever the "selected" key
 * in the location preferences changes. The refresh routine allows one running job at a time,
 * throttled to once per 60 seconds, and pushes new art, banner lists and greeting visibility back
 * through setter lambdas. Region codes are matched from free-text location fields, in English or
 * Burmese, by selectedLocationRegion.
 */
package com.example.onehealth.home

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.onehealth.core.location.LocationRepository
import com.example.onehealth.core.location.SavedLocation
import com.example.onehealth.core.security.SecureBackendPreferences
import com.example.onehealth.facilities.CareDirectory
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Keeps the art, playlist and throttle state in remember blocks, and every refresh path passes
 * getters and setters over that state rather than the values themselves, so a running job reads
 * the newest art and writes into the same Compose state.
 */
@Composable
fun RegionalBannerArt(
    modifier: Modifier,
    greeting: Boolean = false,
    onGreetingVisibilityChanged: (Boolean) -> Unit = {},
    onBannerChanged: (ScheduledRegionalBanner?) -> Unit = {},
) {
    val context = LocalContext.current
    val store = remember { RegionalBannerStore(context.applicationContext) }
    val playlistStore = remember { RegionalBannerPlaylistStore(context.applicationContext) }
    // Listeners and jobs outlive individual recompositions, so they read the callback through this
    // holder to reach the newest lambda rather than the one from the first composition.
    val greetingCallback by rememberUpdatedState(onGreetingVisibilityChanged)
    val directory = remember { CareDirectory(context) }
    // Computed once; null when there is no saved location or none of its fields names a known
    // region.
    val selectedRegion = remember {
        LocationRepository(context).saved()?.let { selectedBannerRegion(it, directory) }
    }
    // If the saved location names a region different from the cached art's, start from empty art
    // for that region instead of showing another region's cached picture; for example, cached
    // MANDALAY art with a saved Yangon location gives RegionalArt("YANGON"). Otherwise the cached
    // art is reused with its version cleared.
    var art by remember {
        val cached = store.cached()
        mutableStateOf(
            if (selectedRegion != null && selectedRegion != cached.region) {
                RegionalArt(selectedRegion)
            } else {
                cached.copy(version = null)
            },
        )
    }
    var ads by remember { mutableStateOf(playlistStore.cached(art.region)) }
    var adsReady by remember { mutableStateOf(playlistStore.hasSnapshot(art.region)) }
    // Re-reports greeting visibility whenever the region changes, including on the first
    // composition.
    LaunchedEffect(art.region) {
        greetingCallback(playlistStore.showGreeting(art.region))
    }
    val appScope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Zero means "no refresh yet" and bypasses the 60-second throttle in refreshRegionalBanner, so
    // resetting it to zero forces the next call through.
    var lastLocationRefresh by remember { mutableLongStateOf(0L) }
    var locationRefreshJob by remember { mutableStateOf<Job?>(null) }

    // A change to the manual selection cancels any in-flight refresh and clears the throttle, so
    // the new location is applied at once instead of being blocked by the running job or the
    // 60-second window.
    DisposableEffect(context) {
        val preferences = context.getSharedPreferences("onehealth_location", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "selected") {
                locationRefreshJob?.cancel()
                locationRefreshJob = null
                lastLocationRefresh = 0L
                refreshRegionalBanner(
                    appScope = appScope,
                    refreshJob = { locationRefreshJob },
                    setRefreshJob = { locationRefreshJob = it },
                    lastRefreshAt = { lastLocationRefresh },
                    setLastRefreshAt = { lastLocationRefresh = it },
                    context = context,
                    directory = directory,
                    store = store,
                    playlistStore = playlistStore,
                    art = { art },
                    setArt = { art = it },
                    setAds = { ads = it },
                    setAdsReady = { adsReady = it },
                    onVisibilityChanged = { greetingCallback(it) },
                )
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Resume clears the throttle but does not cancel a running job, so a resume during an active
    // refresh is skipped by the job guard.
    DisposableEffect(lifecycle) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    lastLocationRefresh = 0L
                    refreshRegionalBanner(
                        appScope = appScope,
                        refreshJob = { locationRefreshJob },
                        setRefreshJob = { locationRefreshJob = it },
                        lastRefreshAt = { lastLocationRefresh },
                        setLastRefreshAt = { lastLocationRefresh = it },
                        context = context,
                        directory = directory,
                        store = store,
                        playlistStore = playlistStore,
                        art = { art },
                        setArt = { art = it },
                        setAds = { ads = it },
                        setAdsReady = { adsReady = it },
                        onVisibilityChanged = { greetingCallback(it) },
                    )
                }
            }
        lifecycle.addObserver(observer)
        // When the lifecycle is already resumed, addObserver delivers ON_RESUME immediately, so
        // this direct call normally finds that job active and returns; it still starts a refresh
        // when the owner is not yet resumed.
        refreshRegionalBanner(
            appScope = appScope,
            refreshJob = { locationRefreshJob },
            setRefreshJob = { locationRefreshJob = it },
            lastRefreshAt = { lastLocationRefresh },
            setLastRefreshAt = { lastLocationRefresh = it },
            context = context,
            directory = directory,
            store = store,
            playlistStore = playlistStore,
            art = { art },
            setArt = { art = it },
            setAds = { ads = it },
            setAdsReady = { adsReady = it },
            onVisibilityChanged = { greetingCallback(it) },
        )
        // Cancels the running refresh when this effect is torn down, for example when the
        // lifecycle owner changes.
        onDispose {
            lifecycle.removeObserver(observer)
            locationRefreshJob?.cancel()
        }
    }
    // Ticks every minute but only refreshes while resumed. The throttle can still skip a tick: a
    // resume refresh at 30 s makes the 60 s tick return (30 s elapsed), and the 120 s tick
    // proceeds.
    LaunchedEffect(lifecycle) {
        while (isActive) {
            delay(60_000)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                refreshRegionalBanner(
                    appScope = appScope,
                    refreshJob = { locationRefreshJob },
                    setRefreshJob = { locationRefreshJob = it },
                    lastRefreshAt = { lastLocationRefresh },
                    setLastRefreshAt = { lastLocationRefresh = it },
                    context = context,
                    directory = directory,
                    store = store,
                    playlistStore = playlistStore,
                    art = { art },
                    setArt = { art = it },
                    setAds = { ads = it },
                    setAdsReady = { adsReady = it },
                    onVisibilityChanged = { greetingCallback(it) },
                )
            }
        }
    }

    var displayedBitmap by remember {
        // Only this first decode runs during composition, so cached art shows on the first frame.
        // Later changes decode on IO in the LaunchedEffect below, keyed on the art.
        val bitmap = art.file?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
        mutableStateOf(bitmap)
    }
    // Region of the bitmap actually on screen, which lags art.region while a new decode is in
    // progress.
    var displayedRegion by remember { mutableStateOf(art.region) }
    val artPath = art.file?.path
    val artVersion = art.version
    // Any change to region, file path or version re-decodes on IO. A file that fails to decode
    // keeps the previous picture; art with no file clears it to null, so a switch to YANGON
    // without a file shows the bundled wave in greeting mode.
    LaunchedEffect(art.region, artPath, artVersion) {
        val decoded = withContext(Dispatchers.IO) { art.bitmap() }
        if (art.file == null || decoded != null) {
            displayedBitmap = decoded
            displayedRegion = art.region
        }
    }

    // The trailing block renders the regional art, scaled to fit, with a placeholder when no
    // bitmap is available.
    RegionalBannerCarousel(
        region = art.region,
        banners = ads,
        store = playlistStore,
        modifier = modifier,
        onBannerChanged = onBannerChanged,
    ) {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            // In greeting mode the image is decorative and has no content description, and only
            // Yangon has a bundled fallback; other regions get the neutral placeholder.
            if (greeting) {
                if (displayedBitmap == null) {
                    if (displayedRegion == "YANGON") {
                        BundledGreetingWave(modifier = Modifier.fillMaxSize(), yangon = true)
                    } else {
                        NeutralRegionalBannerPlaceholder(Modifier.fillMaxSize())
                    }
                } else {
                    Image(
                        bitmap = displayedBitmap!!,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            } else if (displayedBitmap == null) {
                NeutralRegionalBannerPlaceholder(Modifier.fillMaxSize())
            } else {
                Image(
                    bitmap = displayedBitmap!!,
                    contentDescription = "Myanmar regional wellness landscape",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Resolves the current region, swaps art and playlist if the region changed, refreshes the
 * playlist from the backend, then tries a fresh device fix and switches again if it lands in
 * another region.
 */
private fun refreshRegionalBanner(
    appScope: CoroutineScope,
    refreshJob: () -> Job?,
    setRefreshJob: (Job?) -> Unit,
    lastRefreshAt: () -> Long,
    setLastRefreshAt: (Long) -> Unit,
    context: Context,
    directory: CareDirectory,
    store: RegionalBannerStore,
    playlistStore: RegionalBannerPlaylistStore,
    art: () -> RegionalArt,
    setArt: (RegionalArt) -> Unit,
    setAds: (List<ScheduledRegionalBanner>) -> Unit,
    setAdsReady: (Boolean) -> Unit,
    onVisibilityChanged: (Boolean) -> Unit,
) {
    // Uses elapsed realtime, so changes to the wall clock cannot defeat the throttle.
    val now = SystemClock.elapsedRealtime()
    if (refreshJob()?.isActive == true) return
    // Example: last refresh at 100000 ms and now 130000 ms gives 30000 < 60000, so the call
    // returns without work.
    if (lastRefreshAt() != 0L && now - lastRefreshAt() < 60_000L) return
    // The timestamp is recorded before launching, so the throttle holds for 60 seconds even if the
    // job fails quickly.
    setLastRefreshAt(now)
    val job =
        appScope.launch {
            val directBackend = SecureBackendPreferences.get(context).getString("url", "").orEmpty()
            // Either coarse or fine permission is enough to query the device location.
            val hasLocationPermission =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
            val client = LocationServices.getFusedLocationProviderClient(context)
            val manualLocation = LocationRepository(context).saved()
            // Defaults to the region already shown, which stays in effect when there is no manual
            // location and no device fix.
            var currentRegion = art().region
            if (manualLocation != null) {
                // A manual location resolves by named region first, then by its coordinates, and
                // otherwise falls back to "GENERAL_MM".
                currentRegion =
                    selectedBannerRegion(manualLocation, directory)?.let(store::selectRegion)
                        ?: if (manualLocation.hasCoordinates) {
                            store.select(
                                manualLocation.latitude!!,
                                manualLocation.longitude!!,
                            )
                        } else {
                            store.selectRegion("GENERAL_MM")
                        }
            }
            // The device location is only consulted when no location was chosen manually.
            if (hasLocationPermission && manualLocation == null) {
                // The last known fix is limited to 2 seconds; a timeout or error is swallowed and
                // leaves currentRegion unchanged.
                runCatching {
                    withTimeout(2_000) { client.last() }
                        ?.let { currentRegion = store.select(it.latitude, it.longitude) }
                }
            }
            // A new region is shown from cached art and playlist before the network refresh, so
            // the screen switches without waiting for the backend.
            if (currentRegion != art().region) {
                setArt(RegionalArt(currentRegion))
                setAds(playlistStore.cached(currentRegion))
                setAdsReady(playlistStore.hasSnapshot(currentRegion))
            }
            // The backend refresh runs even when the region is unchanged, and snapshot state and
            // greeting visibility are re-read after it.
            setAds(playlistStore.refresh(directBackend, currentRegion))
            setAdsReady(playlistStore.hasSnapshot(currentRegion))
            onVisibilityChanged(playlistStore.showGreeting(currentRegion))
            // A second, slower phase requests a fresh fix for up to 12 seconds, so the quick
            // result from the last known fix is already on screen while this runs.
            if (hasLocationPermission && manualLocation == null) {
                runCatching {
                    val freshLocation = withTimeout(12_000) { client.fresh() }
                    if (freshLocation != null) {
                        val freshRegion = store.select(freshLocation.latitude, freshLocation.longitude)
                        // Only a different region triggers another art swap and playlist refresh;
                        // the same region leaves everything as set above.
                        if (freshRegion != currentRegion) {
                            setArt(RegionalArt(freshRegion))
                            setAds(playlistStore.refresh(directBackend, freshRegion))
                            setAdsReady(playlistStore.hasSnapshot(freshRegion))
                            onVisibilityChanged(playlistStore.showGreeting(freshRegion))
                        }
                    }
                }
            }
        }
    // Stored after launch so the guard at the top sees this job on the next call.
    setRefreshJob(job)
}

/**
 * Returns the code of the first region in list order with any alias found in the label,
 * case-insensitively. The lookarounds only reject adjacent Latin letters, so "North Shan State"
 * gives SHAN while "Monywa" does not match MON; Burmese aliases can match inside longer Burmese
 * text. A label naming two regions returns whichever comes first in the list.
 */
fun selectedLocationRegion(label: String): String? {
    val names =
        listOf(
            "YANGON" to listOf("Yangon", "ရန်ကုန်"),
            "MANDALAY" to listOf("Mandalay", "မန္တလေး", "မန်းလေး"),
            "NAYPYITAW" to listOf("Naypyitaw", "Nay Pyi Taw", "နေပြည်တော်"),
            "SAGAING" to listOf("Sagaing", "စစ်ကိုင်း"),
            "MAGWAY" to listOf("Magway", "မကွေး"),
            "BAGO" to listOf("Bago", "ပဲခူး"),
            "AYEYARWADY" to listOf("Ayeyarwady", "ဧရာဝတီ"),
            "TANINTHARYI" to listOf("Tanintharyi", "တနင်္သာရီ"),
            "KACHIN" to listOf("Kachin", "ကချင်"),
            "KAYAH" to listOf("Kayah", "ကယား"),
            "KAYIN" to listOf("Kayin", "ကရင်"),
            "CHIN" to listOf("Chin", "ချင်း"),
            "MON" to listOf("Mon", "မွန်"),
            "RAKHINE" to listOf("Rakhine", "ရခိုင်"),
            "SHAN" to listOf("Shan", "ရှမ်း"),
        )
    return names.firstOrNull { (_, aliases) ->
        aliases.any { name ->
            Regex("(?<![A-Za-z])${Regex.escape(name)}(?![A-Za-z])", RegexOption.IGNORE_CASE)
                .containsMatchIn(label)
        }
    }?.first
}

/**
 * Tries the saved fields in this order and returns the first match, consulting the directory's
 * region for the city and then the township before falling back to the free-text label.
 */
fun selectedBannerRegion(location: SavedLocation, directory: CareDirectory): String? =
    selectedLocationRegion(location.region) ?: selectedLocationRegion(location.city)
        ?: selectedLocationRegion(directory.regionFor(location.city))
        ?: selectedLocationRegion(directory.regionFor(location.township))
        ?: selectedLocationRegion(location.label)

/**
 * Delegates to LastLocationFetcher; the caller bounds it with a 2-second timeout.
 */
private suspend fun FusedLocationProviderClient.last(): Location? = LastLocationFetcher(this).fetch()

/**
 * Delegates to CurrentLocationFetcher; the caller bounds it with a 12-second timeout.
 */
private suspend fun FusedLocationProviderClient.fresh(): Location? = CurrentLocationFetcher(this).fetch()
