package com.example.onehealth.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContactPage
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.i18n.translateText
import com.example.onehealth.profile.ProfileAvatar

// Excerpt of the home dashboard: the language picker, its search and
// menu items, and the accessibility, updates, contact card and profile
// entries with their icons and labels.

// The dashboard has its own language menu, so the shared language bar is
// hidden while it is shown.
@Composable
private fun HideLanguageBar(setLanguageBarVisible: (Boolean) -> Unit) {
    // DisposableEffect(Unit) runs once when the dashboard enters composition. Its onDispose shows
    // the bar again on leaving, so it never stays hidden after the dashboard is gone.
    DisposableEffect(Unit) {
        setLanguageBarVisible(false)
        onDispose { setLanguageBarVisible(true) }
    }
}

/**
 * The query survives recomposition but starts empty again whenever this leaves composition. An
 * empty query matches every label, because contains("") is always true.
 */
@Composable
private fun rememberSearchQuery(): MutableState<String> = remember { mutableStateOf("") }

// A label matches when the query occurs in it or in its translation, ignoring case.
private fun matches(
    label: String,
    query: String,
    language: String,
    dictionary: Map<String, String>
): Boolean =
    label.contains(query, ignoreCase = true) ||
        translateText(label, language, dictionary).contains(query, ignoreCase = true)

@Composable
private fun LanguageMenuButton(
    language: String,
    setLanguage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The menu starts closed, and remember keeps its open state across recomposition.
    var languageMenuExpanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        IconButton(onClick = { languageMenuExpanded = true }) {
            // The description is localized only for "my"; every other language code falls back to
            // English.
            UiIcon(
                imageVector = Icons.Outlined.Language,
                contentDescription = if (language == "my") "ဘာသာစကား" else "Language",
                modifier = Modifier.size(20.dp),
                tint = Brand.ink
            )
        }

        // Tapping outside or pressing back closes the menu without changing the language.
        DropdownMenu(
            expanded = languageMenuExpanded,
            onDismissRequest = { languageMenuExpanded = false }
        ) {
            // The current language is marked with bold teal text, a check and a 0.09-alpha teal
            // background. A language code outside these two pairs highlights no item. Picking an
            // item sets the language and closes the menu in the same click.
            listOf("en" to "English", "my" to "မြန်မာ").forEach { (code, label) ->
                DropdownMenuItem(
                    text = {
                        UiText(
                            text = label,
                            fontSize = 11.5.sp,
                            fontWeight = if (language == code) FontWeight.Bold else FontWeight.Normal,
                            color = if (language == code) Brand.teal else Brand.ink
                        )
                    },
                    onClick = {
                        setLanguage(code)
                        languageMenuExpanded = false
                    },
                    trailingIcon = {
                        if (language == code) {
                            // The check has no content description because the item text already
                            // names the language.
                            UiIcon(
                                imageVector = Icons.Outlined.Check,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = Brand.teal
                            )
                        }
                    },
                    modifier = Modifier.background(
                        if (language == code) Brand.teal.copy(alpha = 0.09f) else Color.Transparent,
                        RoundedCornerShape(8.dp)
                    )
                )
            }
        }
    }
}

@Composable
private fun AccessibilityAction(
    language: String,
    navigate: (String) -> Unit
) {
    // The route string passed to navigate is fixed here, so renaming it changes where this button
    // leads.
    IconButton(onClick = { navigate("Accessibility") }) {
        UiIcon(
            imageVector = Icons.Outlined.Visibility,
            contentDescription = if (language == "my") "အသုံးပြုရလွယ်ကူမှု" else "Accessibility",
            modifier = Modifier.size(19.dp),
            tint = Brand.ink
        )
    }
}

@Composable
private fun NotificationAction(navigate: (String) -> Unit) {
    // Unlike the accessibility button, this description stays English in every language.
    IconButton(onClick = { navigate("Updates") }) {
        UiIcon(
            imageVector = Icons.Outlined.Notifications,
            contentDescription = "Updates",
            modifier = Modifier.size(20.dp),
            tint = Brand.ink
        )
    }
}

@Composable
private fun ContactCardAction(navigate: (String) -> Unit) {
    IconButton(onClick = { navigate("Smart Contact Card") }) {
        UiIcon(
            imageVector = Icons.Outlined.ContactPage,
            contentDescription = "Smart Contact Card",
            modifier = Modifier.size(20.dp),
            tint = Brand.ink
        )
    }
}

@Composable
private fun ProfileAction(
    name: String,
    navigate: (String) -> Unit
) {
    IconButton(onClick = { navigate("Profile") }) {
        ProfileAvatar(name, modifier = Modifier.size(27.72.dp))
    }
}
