package com.example.onehealth.facilities

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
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

private val HospitalInk = Color(0xFF073B4C)

/**
 * The selected label's colour. Unselected labels use HospitalInk.
 */
private val HospitalTeal = Color(0xFF0A9C84)

// Pill-shaped language switcher; the selected language gets a tinted background and bold label.
@Composable
internal fun HospitalHeaderLanguageRow(
    scale: Float,
    language: String,
    setLanguage: (String) -> Unit,
) {
    // Clipping to CircleShape before the background keeps the fill inside the pill. The 2dp inner
    // padding is not scaled, so the buttons always sit just inside the border.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(Color(0xFFF8FBFB))
            .border(1.dp, Color(0xFFDDE7E8), CircleShape)
            .padding(2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each entry pairs the code passed to setLanguage with a label in that language's own
        // script. A language value matching neither code highlights no button.
        listOf("en" to "English", "my" to "မြန်မာ").forEach { (code, label) ->
            TextButton(
                onClick = { setLanguage(code) },
                contentPadding = PaddingValues(horizontal = 7.dp * scale),
                modifier = Modifier
                    .height(30.dp * scale)
                    .defaultMinSize(minWidth = 1.dp),
                shape = CircleShape,
                colors = ButtonDefaults.textButtonColors(
                    containerColor = if (language == code) Color(0xFFDCEFEB) else Color.Transparent,
                ),
            ) {
                // The size is scaled before AppTextScale.standard is applied; at scale 1.2 it is
                // 11.4sp going in.
                Text(
                    label,
                    color = if (language == code) HospitalTeal else HospitalInk,
                    fontSize = AppTextScale.standard(9.5.sp * scale),
                    fontWeight = if (language == code) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

@Composable
private fun HospitalHero(scale: Float, language: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp * scale, vertical = 10.dp * scale), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Corner radius scales (33dp at scale 1.5), but the shadow elevation and border width stay
        // fixed.
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(22.dp * scale), Color.White, shadowElevation = 3.dp, border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFE2EAEC))) {
            HospitalHeroSurfaceContent(scale, language)
        }
    }
}
