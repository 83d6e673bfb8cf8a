package com.example.onehealth.facilities

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.onehealth.core.i18n.LocalInlineLanguageHeader
import com.example.onehealth.core.i18n.LocalLanguage

private val HospitalInk = Color(0xFF073B4C)
private val HospitalMuted = Color(0xFF71858D)
private val HospitalTeal = Color(0xFF0A9C84)
private val HospitalBlue = Color(0xFF2385DF)
private val HospitalOrange = Color(0xFFE16A08)
private val HospitalPurple = Color(0xFF7B36C6)

// Picks the Burmese text when the current language is "my", the English one otherwise.
private fun hospitalText(language: String, en: String, my: String): String =
    if (language == "my") my else en

@Composable
fun HospitalClinicLandingScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    navigate: (String) -> Unit
) {
    // A change to this value recomposes the screen, so the text is picked again.
    val language = LocalLanguage.current
    // Because the effect is keyed on Unit, it keeps calling the setter read at first composition,
    // even if the provided value later changes.
    val setInline: (Boolean) -> Unit = LocalInlineLanguageHeader.current
    // Shows the inline language header while this screen is on display.
    DisposableEffect(Unit) {
        setInline(true)
        // Turning the flag off on dispose keeps the inline header from staying on after this
        // screen leaves composition. Any later screen must set it again itself.
        onDispose { setInline(false) }
    }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF6FBFC))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            HospitalHeader(language, onBack)
        }
    }
}
