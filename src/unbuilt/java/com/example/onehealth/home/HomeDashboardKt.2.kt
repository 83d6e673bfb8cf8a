package com.example.onehealth.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.translateText
import com.example.onehealth.ui.AppTextScale

internal fun onQueryChange(queryState: MutableState<String>, it: String) {
    setQuery(queryState, it)
}

@Composable
internal fun SearchField(queryState: MutableState<String>, innerTextField: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape     = RoundedCornerShape(9.24.dp),
        color     = MaterialTheme.colorScheme.surface,
        border    = BorderStroke(1.dp, Color(0xFFE0E3E6)),
    ) { surfaceContent(queryState, innerTextField) }
}

@Composable
internal fun LocationRow(location: String, language: String, dictionary: Map<String, String>) {
    Row(
        modifier = Modifier.padding(horizontal = 6.16.dp, vertical = 0.dp).fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icons have no content description, so screen readers read only the city text.
        UiIcon(Icons.Outlined.LocationOn, null, Modifier.size(11.55.dp), tint = Brand.Muted)
        // A blank location shows a placeholder, which goes through the translator like a real
        // value. Each comma-separated part is translated on its own, so "Austin, TX" looks up
        // "Austin" and "TX".
        val city = (if (location.isBlank()) "Set your location" else location).split(",")
        // Only the per-part translator is remembered; the joined text is rebuilt on every composition.
        val translatePart = remember(language, dictionary) {
            { part: String -> translateText(part.trim(), language, dictionary) }
        }
        // Parts are trimmed before lookup and rejoined with ", ", so "Austin,TX" also comes out as
        // "Austin, TX".
        val translatedCity = city.joinToString(", ", transform = translatePart)
        // weight(1f) gives the text whatever width the two icons leave. Keeping it to one
        // unwrapped line lets basicMarquee scroll a long name instead of wrapping it. The line
        // height is 9.24sp × 1.5 = 13.86sp, before scaling.
        Text(translatedCity, modifier = Modifier.weight(1f).padding(horizontal = 3.dp, vertical = 0.dp).basicMarquee(), fontSize = AppTextScale.standard(9.24.sp), lineHeight = AppTextScale.standard(9.24.sp) * 1.5f, style = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)), overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)
        UiIcon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(10.78.dp))
    }
}
