package com.example.onehealth.core.i18n

import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.onehealth.R

// Tells content below the host that the language bar is shown persistently above it.
private val LocalPersistentLanguageBar: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { false }

// Applies the chosen language and stores it in the preferences.
private fun onLanguageSelected(
    prefs: SharedPreferences,
    language: MutableState<String>,
    code: String
) {
    language.value = code
    // apply() writes in the background without blocking composition; the state was set first so
    // the UI changes at once, even before the write lands.
    prefs.edit().putString("language", code).apply()
}

/**
 * Stacks the optional language bar above the app content, which always fills the rest of the
 * screen.
 */
@Composable
private fun LanguageHostBody(
    introVisible: MutableState<Boolean>,
    barVisible: MutableState<Boolean>,
    showBrand: MutableState<Boolean>,
    content: @Composable () -> Unit
) {
    // Once the intro is dismissed, the language bar sits above the app content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The bar shows only when both hold: the intro is gone and the bar is enabled.
        if (!introVisible.value && barVisible.value) {
            Surface(
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 1.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (showBrand.value) {
                        Image(
                            painter = painterResource(R.drawable.onehealth_logo_cropped),
                            contentDescription = "OneHealth",
                            modifier = Modifier
                                .weight(1f)
                                .height(38.dp)
                                .padding(end = 12.dp),
                            alignment = Alignment.CenterStart,
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // Without the logo, this weighted spacer takes the free width so the
                        // switcher still sits at the end of the row.
                        Spacer(Modifier.weight(1f))
                    }
                    CompactLanguageSwitcher()
                }
            }
        }

        // weight(1f) gives the content all the height left under the bar, and clipToBounds keeps
        // it from drawing over the bar when it overflows.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds(),
            contentAlignment = Alignment.TopStart
        ) {
            CompositionLocalProvider(LocalPersistentLanguageBar provides true) {
                content()
            }
        }
    }
}
