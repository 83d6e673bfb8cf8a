package com.example.onehealth.core.i18n

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.onehealth.Brand
import com.example.onehealth.ui.AppTextScale

@Composable
fun CompactLanguageSwitcher(modifier: Modifier = Modifier, showGlobe: Boolean = true) {
    // Renders nothing while the persistent language bar flag is set, so only one switcher shows.
    if (LocalPersistentLanguageBar.current) return
    val language = LocalLanguage.current
    val setLanguage = LocalSetLanguage.current
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        if (showGlobe) {
            Icon(
                Icons.Outlined.Language,
                contentDescription = if (language == "my") "\u1018\u102c\u101e\u102c\u1005\u1000\u102c\u1038" else "Language",
                modifier = Modifier.size(20.dp),
                tint = Brand.muted,
            )
            Spacer(Modifier.width(6.dp))
        }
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

/**
 * Only "my" is translated; any other language returns the text unchanged. Lookup order is the
 * dictionary, then donorMyanmarFallback, then the patterns below. Text matching nothing comes back
 * as given.
 */
fun translateText(text: String, language: String, dictionary: Map<String, String>): String {
    if (language != "my") return text
    dictionary[text]?.let { return it }

    // Myanmar fallback for dynamic strings
    donorMyanmarFallback[text]?.let { return it }

    if (text.startsWith("Hello, ")) {
        val name = text.removePrefix("Hello, ")
        return "\u1019\u1004\u103a\u1039\u1002\u101c\u102c\u1015\u102b\u104a $name"
    }
    // Must run before the plain "% complete" check, which would otherwise catch it. "Profile 80%
    // complete" yields percent "80%".
    if (text.startsWith("Profile ") && text.endsWith("% complete")) {
        val percent = text.removePrefix("Profile ").removeSuffix(" complete")
        return "\u1015\u101b\u102d\u102f\u1016\u102d\u102f\u1004\u103a \u1016\u103c\u100a\u1037\u103a\u1005\u103d\u1000\u103a\u1015\u103c\u102e\u1038 $percent"
    }
    if (text.endsWith("% complete")) {
        return text.removeSuffix(" complete") + " \u1015\u103c\u100a\u1037\u103a\u1005\u102f\u1036"
    }
    if (text.endsWith(" Blood Request")) {
        val blood = text.removeSuffix(" Blood Request")
        return "$blood \u101e\u103d\u1031\u1038\u1010\u1031\u102c\u1004\u103a\u1038\u1006\u102d\u102f\u1019\u103e\u102f"
    }
    if (text.endsWith(" Blood Request (Draft)")) {
        val blood = text.removeSuffix(" Blood Request (Draft)")
        return "$blood \u101e\u103d\u1031\u1038\u1010\u1031\u102c\u1004\u103a\u1038\u1006\u102d\u102f\u1019\u103e\u102f (\u1019\u1030\u1000\u103c\u1019\u103a\u1038)"
    }
    if (text.startsWith("Last saved: ")) {
        val amount = text.removePrefix("Last saved: ")
        return "\u1014\u1031\u102c\u1000\u103a\u1006\u102f\u1036\u1038\u101e\u102d\u1019\u103a\u1038\u1001\u103b\u102d\u1014\u103a: $amount"
    }

    // "2 Units · O+" gives number "2" and blood type "O+". The blood type goes through the same
    // two-map lookup and stays as-is if neither map has it.
    Regex("^(\\d+) Units? \u00b7 (.+)$").matchEntire(text)?.let { match ->
        val number = match.groupValues[1]
        val bloodType = match.groupValues[2]
        val bt = dictionary[bloodType] ?: donorMyanmarFallback[bloodType] ?: bloodType
        return "$number \u101a\u1030\u1014\u1005\u103a \u00b7 $bt"
    }

    // Text starting with a status cannot match the digit-first pattern above. Only the blood type
    // is looked up here; the status is kept as given.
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
    if (text.endsWith(" saved draft(s) \u2022 Not submitted")) {
        // substringBefore keeps the leading count, so "3 saved draft(s) • Not submitted" keeps
        // "3".
        return text.substringBefore(" saved") + " \u1001\u102f \u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u101e\u100a\u103a \u2022 \u1019\u1015\u1031\u1038\u1015\u102d\u102f\u1037\u101b\u101e\u1031\u1038"
    }
    if (text.startsWith("Choose ")) {
        val blood = text.removePrefix("Choose ")
        // Only the dictionary is consulted here, not donorMyanmarFallback.
        val bt = dictionary[blood] ?: blood
        return "$bt \u101b\u103d\u1031\u1038\u101b\u1014\u103a"
    }
    // The two spaces before the marker are kept in the output.
    if (text.endsWith("  \u203a")) {
        val inner = text.removeSuffix("  \u203a")
        val trans = dictionary[inner] ?: inner
        return "$trans  \u203a"
    }
    return text
}
