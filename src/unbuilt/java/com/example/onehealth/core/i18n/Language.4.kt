package com.example.onehealth.core.i18n

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import com.example.onehealth.ui.AppTextScale

/**
 * "en" applies when no provider is above.
 */
val LocalLanguage: ProvidableCompositionLocal<String> =
    staticCompositionLocalOf { "en" }

val LocalTranslations: ProvidableCompositionLocal<Map<String, String>> =
    staticCompositionLocalOf { emptyMap() }

// Translates each " · " segment and each ", " part of it separately; only applies to "my".
fun translateLocationText(text: String, language: String, dictionary: Map<String, String>): String {
    if (language != "my") return text
    // Each piece must match a dictionary entry on its own, with no surrounding separators.
    return text.split(" \u00B7 ").joinToString(" \u00B7 ") { part ->
        part.split(", ").joinToString(", ") { translateText(it, language, dictionary) }
    }
}

@Composable
fun localizedLocation(text: String): String {
    val language = LocalLanguage.current
    val translations = LocalTranslations.current
    return translateLocationText(text, language, translations)
}

fun isLocationLabel(label: String): Boolean {
    // Case-insensitive substring match, so labels such as "Township name" also count.
    return listOf("township", "location", "preferred area").any { label.contains(it, ignoreCase = true) }
}

@Composable
fun localized(text: String): String {
    val language = LocalLanguage.current
    val translations = LocalTranslations.current
    return translateText(text, language, translations)
}

@Composable
fun UiText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    localize: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true,
    textAlign: TextAlign? = null,
) {
    // Only an explicit font size is passed through AppTextScale.standard; the style's size is used
    // as given.
    val localizedFontSize = if (fontSize != TextUnit.Unspecified) AppTextScale.standard(fontSize) else style.fontSize
    // Line height is kept at no less than 1.5 times the font size.
    val minimumLineHeight = if (localizedFontSize != TextUnit.Unspecified) {
        localizedFontSize * 1.5f
    } else {
        // With no font size from either the argument or the style, the style's own line height is
        // the floor.
        style.lineHeight
    }
    // A requested line height is kept only when its number reaches the minimum; for example, a
    // 16sp font gives a 24sp minimum, so a requested 20sp becomes 24sp.
    val localizedLineHeight = if (
        lineHeight != TextUnit.Unspecified && lineHeight.value >= minimumLineHeight.value
    ) {
        lineHeight
    } else {
        minimumLineHeight
    }
    Text(
        text = if (localize) localized(text) else text,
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
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription?.let { localized(it) },
        modifier = modifier,
        tint = tint,
    )
}
