package com.example.onehealth.core.i18n

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.example.onehealth.ui.OneHealthTheme
import java.util.Locale
import kotlin.io.use
import org.json.JSONObject

// Composition locals for the app language and the LanguageHost composable that provides them.

val LocalLanguage = staticCompositionLocalOf { "en" }
/**
 * Static locals recompose everything below the provider when their value changes, so only rarely
 * changing values and stable lambdas go here.
 */
val LocalTranslations = staticCompositionLocalOf<Map<String, String>> { emptyMap() }
val LocalSetLanguage = staticCompositionLocalOf<(String) -> Unit> { {} }
val LocalInlineLanguageHeader = staticCompositionLocalOf<(Boolean) -> Unit> { { _ -> } }
val LocalPersistentLanguageBar = staticCompositionLocalOf { false }
val LocalSetLanguageBarBrand = staticCompositionLocalOf<(Boolean) -> Unit> { { _ -> } }
val LocalSetLanguageBarVisible = staticCompositionLocalOf<(Boolean) -> Unit> { { _ -> } }

@Composable
fun LanguageHost(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE) }
    val language = rememberSaveable {
        // Defaults to "my" only when the device locale is Myanmar; rememberSaveable keeps the
        // choice across activity recreation.
        mutableStateOf(prefs.getString("language", if (Locale.getDefault().language == "my") "my" else "en") ?: "en")
    }
    val introVisible = remember { mutableStateOf(!prefs.getBoolean("onboarding_complete", false)) }

    // Hide the intro again as soon as onboarding is marked complete elsewhere.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key == "onboarding_complete") {
                introVisible.value = !sharedPreferences.getBoolean(key, false)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregisters so the listener does not outlive this composition.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    val showBrand = remember { mutableStateOf(false) }
    val barVisible = remember { mutableStateOf(true) }
    // Remembered so the provided setters stay the same instance and do not recompose the content.
    val setBarBrand: (Boolean) -> Unit = remember { { visible -> showBrand.value = visible } }
    val setBarVisible: (Boolean) -> Unit = remember { { visible -> barVisible.value = visible } }

    // Myanmar translations from the assets; an unreadable file yields no translations.
    val translations = remember {
        // Any read or parse failure discards the whole map, so a malformed file shows untranslated
        // text rather than a partial translation.
        runCatching {
            // A leading byte-order mark is stripped before parsing because JSONObject expects the
            // text to start with '{'.
            context.assets.open("myanmar.json").bufferedReader().use { reader ->
                val jsonText = reader.readText().removePrefix("\uFEFF")
                val json = JSONObject(jsonText)
                buildMap {
                    json.keys().asSequence().forEach { key -> put(key, json.getString(key)) }
                }
            }
        }.getOrDefault(emptyMap())
    }

    OneHealthTheme {
        CompositionLocalProvider(
            LocalLanguage provides language.value,
            LocalTranslations provides translations,
            LocalSetLanguageBarBrand provides setBarBrand,
            LocalSetLanguageBarVisible provides setBarVisible,
            LocalSetLanguage provides remember(language, prefs) {
                { code -> saveLanguage(prefs, language, code) }
            }
        ) {
            LanguageHostContent(introVisible, barVisible, showBrand, content)
        }
    }
}
