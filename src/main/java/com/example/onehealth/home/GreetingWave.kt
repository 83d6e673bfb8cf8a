/*
 * Shows home-screen banner art. GreetingWave hands its modifier and callbacks to
 * RegionalBannerArt, while BundledGreetingWave draws one of two packaged drawables directly.
 */
package com.example.onehealth.home

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.example.onehealth.R

/**
 * Arguments go to RegionalBannerArt by position: modifier, the literal true, then both callbacks,
 * whose defaults do nothing.
 */
@Composable
fun GreetingWave(
    modifier: Modifier = Modifier,
    onGreetingVisibilityChanged: (Boolean) -> Unit = {},
    onBannerChanged: (ScheduledRegionalBanner?) -> Unit = {},
) = RegionalBannerArt(
    modifier,
    true,
    onGreetingVisibilityChanged,
    onBannerChanged,
)

@Composable
fun BundledGreetingWave(modifier: Modifier = Modifier, yangon: Boolean = false) {
    // The default false picks the greeting wave. Passing true picks the Yangon banner.
    val resource = if (yangon) R.drawable.home_yangon_banner else R.drawable.home_greeting_wave
    // Fit keeps the whole image visible. Vertical bias 0.15 sets it slightly below centre when
    // space is left over, and clipToBounds stops drawing past the modifier's bounds.
    Image(
        painter = painterResource(id = resource),
        contentDescription = null,
        contentScale = ContentScale.Fit,
        alignment = BiasAlignment(horizontalBias = 0f, verticalBias = 0.15f),
        modifier = modifier.clipToBounds(),
    )
}
