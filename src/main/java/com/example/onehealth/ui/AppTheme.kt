/*
 * Builds the app's Material 3 theme from a persisted light/dark choice and provides a picker that
 * changes it. OneHealthTheme reads the "theme" key from the "onehealth_local" preferences and
 * applies the matching colour scheme, with typography rescaled through AppTextScale. It keeps the
 * system bar icons in step with that choice and publishes it through LocalDarkTheme. ThemeSettings
 * writes the same key, and OneHealthTheme's preference listener turns that write into a
 * recomposition. The file name and key strings must stay identical in both functions for the
 * picker to have any effect.
 */
package com.example.onehealth.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.security.SecuritySettings

/**
 * Built once at top level, so every one of the fifteen Material text roles shares the same
 * adjusted metrics for the whole process.
 */
private val OneHealthTypography = Typography().let { base ->
    base.copy(
        displayLarge = base.displayLarge.readable(),
        displayMedium = base.displayMedium.readable(),
        displaySmall = base.displaySmall.readable(),
        headlineLarge = base.headlineLarge.readable(),
        headlineMedium = base.headlineMedium.readable(),
        headlineSmall = base.headlineSmall.readable(),
        titleLarge = base.titleLarge.readable(),
        titleMedium = base.titleMedium.readable(),
        titleSmall = base.titleSmall.readable(),
        bodyLarge = base.bodyLarge.readable(),
        bodyMedium = base.bodyMedium.readable(),
        bodySmall = base.bodySmall.readable(),
        labelLarge = base.labelLarge.readable(),
        labelMedium = base.labelMedium.readable(),
        labelSmall = base.labelSmall.readable(),
    )
}

/**
 * Line height is 1.5 times the scaled size, so a role that AppTextScale.standard maps to 16sp gets
 * 24sp. Trim.None keeps that extra leading above the first line and below the last, and Center
 * splits it evenly.
 */
private fun TextStyle.readable() = copy(
    fontSize = AppTextScale.standard(fontSize),
    fontFamily = FontFamily.SansSerif,
    lineHeight = AppTextScale.standard(fontSize) * 1.5f,
    lineHeightStyle = LineHeightStyle(alignment = LineHeightStyle.Alignment.Center, trim = LineHeightStyle.Trim.None),
)

/** Whether the in-app (persisted) theme is dark. */
val LocalDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
/**
 * JvmName is needed because this getter would otherwise compile to getLocalDarkTheme, the same JVM
 * name as LocalDarkTheme's getter.
 */
@get:JvmName("localDarkThemeAlias") val localDarkTheme get() = LocalDarkTheme

@Composable
fun OneHealthTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Remembered so the DisposableEffect below, keyed on this instance, registers its listener
    // once rather than on every recomposition.
    val prefs = remember { context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE) }
    // Initialise synchronously so first frame is correct, then follow any change live.
    var dark by remember { mutableStateOf(prefs.getString("theme", "light") == "dark") }

    // Forced light/dark: status bar + gesture bar must match the app theme.
    SideEffect {
        // Only an Activity context yields a window; any other context skips the bar update.
        // SideEffect runs after each successful composition, so the bars are re-synced whenever
        // dark flips.
        val window = (context as? Activity)?.window
        if (window != null) {
            val insets = WindowCompat.getInsetsController(window, window.decorView)
            // A light bar appearance means dark icons, which is what a light theme needs.
            insets.isAppearanceLightStatusBars = !dark
            insets.isAppearanceLightNavigationBars = !dark
        }
    }

    // The listener is captured by onDispose, which keeps it reachable; SharedPreferences only
    // weakly references registered listeners. Keys other than "theme" are ignored, and a missing
    // value counts as light.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "theme" -> dark = prefs.getString("theme", "light") == "dark"
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // Roles not named here keep Material's defaults for each scheme.
    val scheme = if (dark) {
        darkColorScheme(
            primary = Color(0xFF65D8C3),
            onPrimary = Color(0xFF00382F),
            primaryContainer = Color(0xFF164F45),
            onPrimaryContainer = Color(0xFFB4F2E5),
            secondary = Color(0xFF8FCBFF),
            secondaryContainer = Color(0xFF203F56),
            onSecondaryContainer = Color(0xFFD6EDFF),
            background = Color(0xFF101B20),
            onBackground = Color(0xFFE5F0F3),
            surface = Color(0xFF17252B),
            onSurface = Color(0xFFE5F0F3),
            onSurfaceVariant = Color(0xFFB5C8CF),
            outline = Color(0xFF7F979F),
        )
    } else {
        lightColorScheme(
            primary = Brand.teal,
            primaryContainer = Color(0xFFE0F2ED),
            secondary = Brand.blue,
            secondaryContainer = Color(0xFFE0F2ED),
            onSecondaryContainer = Color(0xFF10394A),
            background = Color(0xFFF5F9F9),
            onBackground = Color(0xFF10394A),
            surface = Color.White,
            onSurface = Color(0xFF10394A),
            onSurfaceVariant = Color(0xFF667B84),
        )
    }

    // LocalDarkTheme lets descendants such as ThemeSettings know the applied theme without reading
    // preferences themselves. Setting LocalContentColor gives text drawn outside any Surface the
    // onBackground colour.
    CompositionLocalProvider(LocalDarkTheme provides dark, LocalContentColor provides scheme.onBackground) {
        MaterialTheme(colorScheme = scheme, typography = OneHealthTypography, content = content)
    }
}

/** Light/dark theme picker. Applies + persists immediately and the whole app (including the
 * OS status bar) follows live. */
@Composable
fun ThemeSettings(onAccessibility: () -> Unit = {}) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE)
    UiText("Theme")
    listOf("light" to "Light", "dark" to "Dark").forEach { (value, label) ->
        val selected = LocalDarkTheme.current == (value == "dark")
        // commit writes synchronously, which fires the listener in OneHealthTheme and flips dark,
        // so both radio rows and the whole app recompose. Keying the remember on prefs and value
        // keeps one stable lambda per option.
        val setSelected = remember(prefs, value) { { prefs.edit().putString("theme", value).commit(); Unit } }
        // The whole row is the selectable radio target. The RadioButton's own onClick is null so
        // it adds no second click or accessibility action.
        Row(Modifier.fillMaxWidth().selectable(selected = selected, role = Role.RadioButton, onClick = setSelected).padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = selected, onClick = null)
            Spacer(Modifier.width(12.dp))
            UiText(label)
        }
    }
    Spacer(Modifier.height(8.dp))
    // The 52dp minimum height keeps the button a comfortable touch target even with small text.
    OutlinedButton(
        onClick = onAccessibility,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
    ) { UiText("Accessibility") }
    // Security options render directly beneath the theme controls on the same screen.
    SecuritySettings()
}
