/*
 * Shows a swipeable carousel of the region's currently active scheduled banners, or the supplied
 * fallback when none is active. A clock state ticks every 500 ms, so banners join and leave the
 * active list as their schedule windows pass. The starting page comes from the store's last shown
 * id for the region, and each page that is shown is reported back to the store and to
 * onBannerChanged. Pages advance on their own after each banner's duration while the app is
 * resumed and nobody is scrolling, and a return from the background skips ahead to the next
 * banner.
 */
package com.example.onehealth.home

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.onehealth.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Index after the last shown id; an unknown id starts at 0.
fun nextRegionalBannerIndex(ids: List<String>, last: String?): Int =
    if (ids.isEmpty()) 0 else (ids.indexOf(last) + 1) % ids.size

@Composable
fun RegionalBannerCarousel(
    region: String,
    banners: List<ScheduledRegionalBanner>,
    store: RegionalBannerPlaylistStore,
    modifier: Modifier,
    onBannerChanged: (ScheduledRegionalBanner?) -> Unit = {},
    fallback: @Composable () -> Unit,
) {
    // Writing this wall-clock value recomposes the carousel and refilters which banners are
    // active.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Starts from the current lifecycle state so that a first composition while paused does not
    // auto-advance.
    var foreground by remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    val active = banners.filter { it.active(now.longValue) }
    // Lets long-lived effects and the lifecycle observer call the newest callback without
    // restarting.
    val changed by rememberUpdatedState(onBannerChanged)
    // Keyed on emptiness, so null is reported once each time the list empties, not on every clock
    // tick.
    LaunchedEffect(region, active.isEmpty()) { if (active.isEmpty()) changed(null) }
    // Declared before the early return, so the clock keeps ticking while the fallback shows and
    // banners can appear later.
    LaunchedEffect(banners) { while (isActive) { now.longValue = System.currentTimeMillis(); delay(500L) } }
    if (active.isEmpty()) {
        fallback()
        return
    }
    // Changing region discards the pager and the remembered start index, so the new region starts
    // from its own stored position.
    key(region) {
        // Ids [a, b, c] with last "c" give (2 + 1) % 3 = 0. An unknown last gives indexOf -1, so
        // it starts at 0.
        val initial = remember { nextRegionalBannerIndex(active.map { it.id }, store.last(region)) }
        // The active list may have shrunk since the index was remembered.
        val startIndex = initial.coerceAtMost(active.lastIndex)
        val pager = rememberPagerState(startIndex) { active.size }
        val scope = rememberCoroutineScope()
        val latestActive by rememberUpdatedState(active)
        DisposableEffect(lifecycle) {
            // Adding the observer replays ON_RESUME for an already resumed lifecycle, so only a
            // resume that follows a pause advances the page.
            var sawPause = false
            // Returning from the background moves on to the next banner.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_PAUSE) { foreground = false; sawPause = true }
                if (event == Lifecycle.Event.ON_RESUME) {
                    foreground = true
                    if (sawPause && latestActive.size > 1) scope.launch { pager.scrollToPage((pager.currentPage + 1) % latestActive.size) }
                    sawPause = false
                }
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        // When the set of ids changes and the pager sits past the end, it jumps back to the first
        // page.
        LaunchedEffect(active.map { it.id }) {
            if (pager.currentPage >= active.size) pager.scrollToPage(0)
        }
        // Clamped so that active[page] stays in range before that jump lands.
        val page = pager.currentPage.coerceAtMost(active.lastIndex)
        LaunchedEffect(page, active[page]) { store.displayed(region, active[page].id); changed(active[page]) }
        // Any change to these keys restarts the countdown, so a swipe, pause or schedule change
        // resets it. A duration of 5 waits 5000 ms, and 0 disables auto-advance.
        LaunchedEffect(page, active[page].id, active[page].duration, pager.isScrollInProgress, foreground, active.size) {
            if (foreground && !pager.isScrollInProgress && active.size > 1 && active[page].duration > 0) {
                delay(active[page].duration * 1000L)
                // Launched in the outer scope so the animation is not cancelled when the page
                // change restarts this effect.
                scope.launch { pager.animateScrollToPage((page + 1) % active.size) }
            }
        }
        Box(modifier = modifier) {
            HorizontalPager(pager, modifier = Modifier.fillMaxSize().testTag("regional-banner-pager")) { index ->
                val art = active[index].art
                // Resets to null when the path changes, so the placeholder shows until decoding
                // finishes, and stays if the file is null or decoding fails.
                var bitmap by remember(art.file?.path) { mutableStateOf<ImageBitmap?>(null) }
                LaunchedEffect(art.file?.path) {
                    bitmap = withContext(Dispatchers.IO) {
                        art.file?.let { BitmapFactory.decodeFile(it.path) }?.asImageBitmap()
                    }
                }
                val decoded = bitmap
                if (decoded == null) {
                    NeutralRegionalBannerPlaceholder(
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Image(
                        bitmap = decoded,
                        contentDescription = "Regional banner ${index + 1} of ${active.size}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            if (active.size > 1) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 3.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The current page's dot gets the first colour, and tapping a dot animates to
                    // its page.
                    active.indices.forEach { index ->
                        Box(
                            modifier = Modifier
                                .padding(3.dp)
                                .size(6.dp)
                                .background(
                                    Color(if (index == page) 0xFF00AA98 else 0xFFAABBCC),
                                    CircleShape,
                                )
                                .testTag("regional-banner-dot-$index")
                                .clickable { scope.launch { pager.animateScrollToPage(index) } },
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun NeutralRegionalBannerPlaceholder(modifier: Modifier) {
    // Also shown while a banner's art is still loading or could not be decoded.
    Image(
        painter = painterResource(R.drawable.home_regional_fallback),
        contentDescription = "OneHealth default regional banner",
        modifier = modifier
            .background(Color(0xFFF7FBFC))
            .testTag("regional-banner-placeholder"),
        contentScale = ContentScale.Fit,
    )
}
