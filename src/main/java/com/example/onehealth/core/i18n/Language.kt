/*
 * Chooses and stores the app language (English or Myanmar), loads Myanmar translations from the
 * assets, and shares both through composition locals that screens read to translate their text.
 * LanguageHost owns the state: language, intro visibility, bar visibility and brand visibility. It
 * passes setters for these down as locals, and LanguageHostBody draws the optional language bar
 * above the content. translateText tries a dictionary lookup, then the built-in fallback map, then
 * a fixed list of text patterns, in that order. localized, UiText and UiIcon route displayed
 * strings through it, so a change of language recomposes every screen under the host.
 */
package com.example.onehealth.core.i18n

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.example.onehealth.Brand
import com.example.onehealth.R
import com.example.onehealth.ui.AppTextScale
import com.example.onehealth.ui.OneHealthTheme
import java.util.Locale
import kotlin.io.use
import org.json.JSONObject

// Composition locals for the app language and the LanguageHost composable that provides them.

val LocalSetLanguage = staticCompositionLocalOf<(String) -> Unit> { {} }
/**
 * The setter defaults are no-ops, so calling them outside LanguageHost changes nothing.
 */
val LocalInlineLanguageHeader = staticCompositionLocalOf<(Boolean) -> Unit> { { _ -> } }
/**
 * Becomes true for the content only while the host's bar is on screen; CompactLanguageSwitcher
 * reads it to avoid showing a second switcher.
 */
val LocalPersistentLanguageBar = staticCompositionLocalOf { false }
/**
 * Inside the host this sets showBrand, which picks the logo or an empty spacer on the bar's left
 * side.
 */
val LocalSetLanguageBarBrand = staticCompositionLocalOf<(Boolean) -> Unit> { { _ -> } }
/**
 * Inside the host this sets barVisible; the bar also stays hidden while the intro is showing.
 */
val LocalSetLanguageBarVisible = staticCompositionLocalOf<(Boolean) -> Unit> { { _ -> } }

// Lower-case names under which other areas read the same locals.
@get:JvmName("localLanguageAlias") val localLanguage get() = LocalLanguage
/**
 * Each alias getter gets its own JvmName because otherwise its JVM getter name would clash with
 * the getter of the capitalised property it returns.
 */
@get:JvmName("localSetLanguageAlias") val localSetLanguage get() = LocalSetLanguage
@get:JvmName("localPersistentLanguageBarAlias") val localPersistentLanguageBar get() = LocalPersistentLanguageBar
@get:JvmName("localInlineLanguageHeaderAlias") val localInlineLanguageHeader get() = LocalInlineLanguageHeader

@Composable
fun LanguageHost(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // All keys this file reads and writes live in this one private preference file.
    val prefs = remember { context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE) }
    val language = rememberSaveable {
        // A stored choice wins; with none stored, a device locale of "my" gives Myanmar and
        // anything else gives English. rememberSaveable keeps the value across configuration
        // changes without reading the preferences again.
        mutableStateOf(prefs.getString("language", if (Locale.getDefault().language == "my") "my" else "en") ?: "en")
    }
    // The intro counts as visible until the "onboarding_complete" flag is true.
    val introVisible = remember { mutableStateOf(!prefs.getBoolean("onboarding_complete", false)) }

    // Hide the intro again as soon as onboarding is marked complete elsewhere.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if (key == "onboarding_complete") {
                // Only this key changes intro visibility; changes to other keys, including
                // "language", are ignored here.
                introVisible.value = !sharedPreferences.getBoolean(key, false)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose keeps a listener from outliving the composition that owns the
        // state it writes.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // The brand logo starts hidden and the bar starts visible; screens change both through the
    // locals below.
    val showBrand = remember { mutableStateOf(false) }
    val barVisible = remember { mutableStateOf(true) }
    // Each setter is remembered once, so screens get the same lambda on every recomposition.
    val setBarBrand: (Boolean) -> Unit = remember { { visible -> showBrand.value = visible } }
    val setBarVisible: (Boolean) -> Unit = remember { { visible -> barVisible.value = visible } }

    // Myanmar translations from the assets; an unreadable file yields no translations.
    val translations = remember {
        // Any failure, whether a missing file, bad JSON or a non-string value, is caught by
        // runCatching, and the whole map becomes empty rather than partly filled.
        runCatching {
            context.assets.open("myanmar.json").bufferedReader().use { reader ->
                val jsonText = reader.readText().removePrefix("\uFEFF")
                val json = JSONObject(jsonText)
                buildMap {
                    // Each top-level key becomes an English source string mapped to its
                    // translation; nested objects are not walked.
                    json.keys().asSequence().forEach { key -> put(key, json.getString(key)) }
                }
            }
        }.getOrDefault(emptyMap())
    }

    OneHealthTheme {
        // These locals are static, so changing the language invalidates everything inside this
        // provider rather than only the readers.
        CompositionLocalProvider(
            LocalLanguage provides language.value,
            LocalTranslations provides translations,
            LocalSetLanguageBarBrand provides setBarBrand,
            LocalSetLanguageBarVisible provides setBarVisible,
            // A screen that carries the language switcher in its own header hides the bar meanwhile.
            LocalInlineLanguageHeader provides remember { { inline -> barVisible.value = !inline } },
            LocalSetLanguage provides remember(language, prefs) {
                { code -> onLanguageSelected(prefs, language, code) }
            }
        ) {
            // The three states are passed in as MutableState so that the body reads them, and
            // recomposes on their changes, itself.
            LanguageHostBody(introVisible, barVisible, showBrand, content)
        }
    }
}

// Applies the chosen language and stores it in the preferences.
private fun onLanguageSelected(
    prefs: SharedPreferences,
    language: MutableState<String>,
    code: String
) {
    language.value = code
    // apply() writes asynchronously; the in-memory state is already updated on the line above, so
    // the UI does not wait for the write.
    prefs.edit().putString("language", code).apply()
}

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
        // The bar needs both conditions: for example, finishing onboarding while a screen has set
        // an inline header still leaves the bar hidden.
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
                    // Both branches take weight(1f), so the switcher is always pushed to the right
                    // end of the row.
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
                        Spacer(Modifier.weight(1f))
                    }
                    // This call sits outside the provider below, so it still sees
                    // LocalPersistentLanguageBar as false and renders.
                    CompactLanguageSwitcher()
                }
            }
        }

        // weight(1f) gives the content all height left under the bar, and clipping keeps it from
        // drawing over the bar.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds(),
            contentAlignment = Alignment.TopStart
        ) {
            // The value matches the bar condition above, so a switcher inside the content hides
            // exactly when this bar shows one.
            CompositionLocalProvider(LocalPersistentLanguageBar provides (!introVisible.value && barVisible.value)) {
                content()
            }
        }
    }
}

@Composable
fun CompactLanguageSwitcher(modifier: Modifier = Modifier, showGlobe: Boolean = true) {
    // Returns before reading anything else, so nothing is drawn while the persistent bar already
    // shows the switcher.
    if (LocalPersistentLanguageBar.current) return
    val language = LocalLanguage.current
    val setLanguage = LocalSetLanguage.current
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        if (showGlobe) {
            // The globe's content description follows the current language, using a fixed Myanmar
            // label when the language is "my".
            Icon(
                Icons.Outlined.Language,
                contentDescription = if (language == "my") "\u1018\u102c\u101e\u102c\u1005\u1000\u102c\u1038" else "Language",
                modifier = Modifier.size(20.dp),
                tint = Brand.muted,
            )
            Spacer(Modifier.width(6.dp))
        }
        // The codes written here are the same values LanguageHost stores and translateText
        // compares against "my".
        listOf("en" to "English", "my" to "\u1019\u103c\u1014\u103a\u1019\u102c").forEach { (code, label) ->
            TextButton(
                onClick = { setLanguage(code) },
                modifier = Modifier.heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.textButtonColors(
                    containerColor = if (code == language) Brand.teal.copy(alpha = 0.09f) else Color.Transparent,
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) {
                // The selected language is marked three ways at once: a tinted teal background,
                // teal text and bold weight.
                Text(
                    label,
                    color = if (code == language) Brand.teal else Brand.muted,
                    fontSize = AppTextScale.caption,
                    fontWeight = if (code == language) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

// Built-in Myanmar texts for donor and blood-type strings that myanmar.json may lack, consulted
// after it; the code holds no such pairs yet, so it starts empty.
val donorMyanmarFallback: Map<String, String> = emptyMap()

/**
 * Checks run in a fixed order and the first match returns. Any language other than "my" returns
 * the text unchanged, and text that matches no rule is returned as is. Exact lookups come before
 * the pattern rules, so a dictionary entry overrides any pattern.
 */
fun translateText(text: String, language: String, dictionary: Map<String, String>): String {
    if (language != "my") return text
    dictionary[text]?.let { return it }

    // Myanmar fallback for dynamic strings
    donorMyanmarFallback[text]?.let { return it }

    // Everything after the prefix, such as the name, is kept verbatim after the fixed greeting.
    if (text.startsWith("Hello, ")) {
        val name = text.removePrefix("Hello, ")
        return "\u1019\u1004\u103a\u1039\u1002\u101c\u102c\u1015\u102b\u104a $name"
    }
    // This must run before the general "% complete" rule. For "Profile 80% complete", removing the
    // prefix and the suffix leaves "80%", which follows the fixed phrase.
    if (text.startsWith("Profile ") && text.endsWith("% complete")) {
        val percent = text.removePrefix("Profile ").removeSuffix(" complete")
        return "\u1015\u101b\u102d\u102f\u1016\u102d\u102f\u1004\u103a \u1016\u103c\u100a\u1037\u103a\u1005\u103d\u1000\u103a\u1015\u103c\u102e\u1038 $percent"
    }
    // For "Setup 50% complete" the result is "Setup 50%" followed by the fixed phrase; the leading
    // words are not translated.
    if (text.endsWith("% complete")) {
        return text.removeSuffix(" complete") + " \u1015\u103c\u100a\u1037\u103a\u1005\u102f\u1036"
    }
    // This rule cannot catch draft titles, because "A+ Blood Request (Draft)" does not end with "
    // Blood Request"; the next rule handles that case.
    if (text.endsWith(" Blood Request")) {
        val blood = text.removeSuffix(" Blood Request")
        return "$blood \u101e\u103d\u1031\u1038\u1010\u1031\u102c\u1004\u103a\u1038\u1006\u102d\u102f\u1019\u103e\u102f"
    }
    if (text.endsWith(" Blood Request (Draft)")) {
        val blood = text.removeSuffix(" Blood Request (Draft)")
        return "$blood \u101e\u103d\u1031\u1038\u1010\u1031\u102c\u1004\u103a\u1038\u1006\u102d\u102f\u1019\u103e\u102f (\u1019\u1030\u1000\u103c\u1019\u103a\u1038)"
    }
    // The saved time or amount after the prefix is kept unchanged.
    if (text.startsWith("Last saved: ")) {
        val amount = text.removePrefix("Last saved: ")
        return "\u1014\u1031\u102c\u1000\u103a\u1006\u102f\u1036\u1038\u101e\u102d\u1019\u103a\u1038\u1001\u103b\u102d\u1014\u103a: $amount"
    }

    // Matches "3 Units · O+" and also the singular "1 Unit · A-". The blood type is looked up in
    // the dictionary and then the fallback map, and is kept as is if neither has it.
    Regex("^(\\d+) Units? \u00b7 (.+)$").matchEntire(text)?.let { match ->
        val number = match.groupValues[1]
        val bloodType = match.groupValues[2]
        val bt = dictionary[bloodType] ?: donorMyanmarFallback[bloodType] ?: bloodType
        return "$number \u101a\u1030\u1014\u1005\u103a \u00b7 $bt"
    }

    // Used for "Pending · 2 Units · B+". Only the blood type is translated; the status part is
    // copied unchanged.
    Regex("^(.+) \u00b7 (\\d+) Units? \u00b7 (.+)$").matchEntire(text)?.let { match ->
        val status = match.groupValues[1]
        val number = match.groupValues[2]
        val bloodType = match.groupValues[3]
        val bt = dictionary[bloodType] ?: donorMyanmarFallback[bloodType] ?: bloodType
        return "$status \u00b7 $number \u101a\u1030\u1014\u1005\u103a \u00b7 $bt"
    }
    if (text.startsWith("Submitted: ")) {
        val suffix = text.removePrefix("Submitted: ")
        return "\u1010\u1004\u103a\u1011\u102c\u1038\u1001\u103b\u102d\u1014\u103a: $suffix"
    }
    // For "2 saved draft(s) • Not submitted", the text before " saved" ("2") is kept and the fixed
    // phrase is appended.
    if (text.endsWith(" saved draft(s) \u2022 Not submitted")) {
        return text.substringBefore(" saved") + " \u1001\u102f \u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u101e\u100a\u103a \u2022 \u1019\u1015\u1031\u1038\u1015\u102d\u102f\u1037\u101b\u101e\u1031\u1038"
    }
    // Unlike the unit rules, this looks only in the dictionary and not in the fallback map.
    if (text.startsWith("Choose ")) {
        val blood = text.removePrefix("Choose ")
        val bt = dictionary[blood] ?: blood
        return "$bt \u101b\u103d\u1031\u1038\u101b\u1014\u103a"
    }
    // For labels ending in two spaces and a "›" marker, the inner label is translated by
    // dictionary lookup and the marker is added back.
    if (text.endsWith("  \u203a")) {
        val inner = text.removeSuffix("  \u203a")
        val trans = dictionary[inner] ?: inner
        return "$trans  \u203a"
    }
    return text
}

/**
 * The default "en" means that anything reading this outside LanguageHost returns text
 * untranslated.
 */
val LocalLanguage: ProvidableCompositionLocal<String> =
    staticCompositionLocalOf { "en" }

/**
 * Outside the host this is empty, so lookups fall through to the pattern rules only.
 */
val LocalTranslations: ProvidableCompositionLocal<Map<String, String>> =
    staticCompositionLocalOf { emptyMap() }

// Translates each " · " segment and each ", " part of it separately; only applies to "my".
fun translateLocationText(text: String, language: String, dictionary: Map<String, String>): String {
    // Each piece goes through translateText, so pattern rules apply per piece. For "A, B · C" the
    // pieces "A", "B" and "C" are each translated and rejoined with the same separators.
    if (language != "my") return text
    return text.split(" \u00B7 ").joinToString(" \u00B7 ") { part ->
        part.split(", ").joinToString(", ") { translateText(it, language, dictionary) }
    }
}

@Composable
fun localizedLocation(text: String): String {
    // Reads the same locals as localized, so it recomposes on a language change in the same way.
    val language = LocalLanguage.current
    val translations = LocalTranslations.current
    return translateLocationText(text, language, translations)
}

/**
 * The match is a case-insensitive substring test, so "Township", "Locations" and "Preferred area
 * (optional)" all return true.
 */
fun isLocationLabel(label: String): Boolean {
    return listOf("township", "location", "preferred area").any { label.contains(it, ignoreCase = true) }
}

@Composable
fun localized(text: String): String {
    // With the default locals this always returns the text unchanged.
    val language = LocalLanguage.current
    val translations = LocalTranslations.current
    return translateText(text, language, translations)
}

// The same lookup in the receiver form some screens call.
@Composable
@JvmName("localizedReceiver")
fun String.localized(): String = localized(this)

@Composable
fun UiText(
    text: String = "",
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    translate: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true,
    textAlign: TextAlign? = null,
    value: String = text,
    visible: Boolean = true,
) {
    if (!visible) return
    // An explicit size goes through AppTextScale.standard; without one, the style's own size is
    // used unscaled.
    val localizedFontSize = if (fontSize != TextUnit.Unspecified) AppTextScale.standard(fontSize) else style.fontSize
    // Line height is kept at no less than 1.5 times the font size.
    val minimumLineHeight = if (localizedFontSize != TextUnit.Unspecified) {
        // If the scaled size is 16.sp, the minimum is 24.sp; a requested 20.sp then becomes 24.sp,
        // while 28.sp is kept.
        localizedFontSize * 1.5f
    } else {
        style.lineHeight
    }
    // A requested line height is used only when it is at least the minimum; otherwise the minimum
    // is used instead.
    val localizedLineHeight = if (
        lineHeight != TextUnit.Unspecified && lineHeight.value >= minimumLineHeight.value
    ) {
        lineHeight
    } else {
        minimumLineHeight
    }
    // value defaults to text, so a caller passing value overrides text. With translate false the
    // string is shown exactly as given.
    Text(
        text = if (translate) localized(value) else value,
        modifier = modifier,
        color = color,
        fontSize = localizedFontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        lineHeight = localizedLineHeight,
        softWrap = softWrap,
        maxLines = maxLines,
        style = style,
    )
}

@Composable
fun UiIcon(
    imageVector: ImageVector? = null,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    icon: ImageVector? = imageVector,
    colorValue: Color = tint,
) {
    // icon defaults to imageVector and colorValue defaults to tint, so the later parameters win.
    // If neither icon is given, requireNotNull throws IllegalArgumentException; the content
    // description, when present, is translated like any other text.
    Icon(
        imageVector = requireNotNull(icon),
        contentDescription = contentDescription?.let { localized(it) },
        modifier = modifier,
        tint = colorValue,
    )
}
