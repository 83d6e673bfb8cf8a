package com.example.onehealth.charity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.ui.AppTextScale

/**
 * Text colour of unselected language labels; CharityTeal marks the selected one.
 */
private val CharityInk = Color(0xFF073B4C)
private val CharityTeal = Color(0xFF079B83)

// Language switcher in the landing header: a row of pill buttons, one per language, where the
// selected language is highlighted.
@Composable
private fun LanguageSwitch(scale: Float, language: String, setLanguage: (String) -> Unit) {
    // Clip comes before background so the fill stays inside the pill, and the border reuses
    // CircleShape to follow the same outline.
    Row(
        modifier = Modifier.clip(CircleShape).background(Color(0xFFF8FBFB)).border(1.dp, Color(0xFFDDE7E8), CircleShape).padding(2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The code is what setLanguage receives, and list order is button order. If language
        // matches neither code, no button is highlighted. At scale 1.25 each pill is 40dp tall;
        // minWidth 1.dp lets pills shrink to their labels.
        listOf("en" to "English", "my" to "မြန်မာ").forEach { (code, label) ->
            TextButton(
                onClick = { setLanguage(code) },
                modifier = Modifier.height((32f * scale).dp).defaultMinSize(minWidth = 1.dp),
                shape = CircleShape,
                contentPadding = PaddingValues(horizontal = (9f * scale).dp),
                colors = ButtonDefaults.textButtonColors(
                    containerColor = if (language == code) Color(0xFFDCEFEB) else Color.Transparent
                )
            ) { Text(label, color = if (language == code) CharityTeal else CharityInk, fontSize = AppTextScale.standard((10.5f * scale).sp), fontWeight = if (language == code) FontWeight.SemiBold else FontWeight.Normal) }
        }
    }
}
