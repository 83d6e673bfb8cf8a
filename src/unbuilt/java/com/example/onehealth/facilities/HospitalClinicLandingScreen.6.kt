package com.example.onehealth.facilities

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.ui.AppTextScale

private val HospitalInk = Color(0xFF073B4C)
private val HospitalMuted = Color(0xFF71858D)

// Body of a hospital action card: an icon tile, a text block, and a
// row of feature items separated by dividers.
@Composable
fun HospitalActionCardContent(scale: Float,
background: Color,
icon: ImageVector,
accent: Color,
language: String,
eyebrowEn: String,
eyebrowMy: String,
titleEn: String,
titleMy: String,
bodyEn: String,
bodyMy: String,
features: List<HospitalFeature>,) { 
  // Every size in this card is multiplied by scale. At scale 1.2 this padding becomes 18dp and the
  // icon tile 69.6dp.
  Column(
    modifier = Modifier.fillMaxWidth().padding((15f * scale).dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier,
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Box(
        modifier =
          Modifier.size((58f * scale).dp)
            .clip(RoundedCornerShape((16f * scale).dp))
            .background(background),
        contentAlignment = Alignment.Center,
      ) {
        // With a null contentDescription, accessibility services skip the icon and the texts
        // beside it carry the meaning.
        Icon(
          imageVector = icon,
          contentDescription = null,
          modifier = Modifier.size((31f * scale).dp),
          tint = accent,
        )
      }

      // weight(1f) gives the text block whatever width is left after the 58-unit tile and 36-unit
      // chevron. Long text therefore wraps instead of pushing the chevron out of the row.
      Column(
        modifier = Modifier.weight(1f).padding(start = (12f * scale).dp, end = (8f * scale).dp),
        verticalArrangement = Arrangement.spacedBy((2f * scale).dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          text = hospitalText(language, eyebrowEn, eyebrowMy),
          color = accent,
          fontSize = AppTextScale.standard((7.8f * scale).sp),
          fontWeight = FontWeight.Bold,
        )
        // Line height is 1.5 times the same scaled value used for fontSize, so it tracks
        // AppTextScale as well as scale.
        Text(
          text = hospitalText(language, titleEn, titleMy),
          color = HospitalInk,
          fontSize = AppTextScale.standard((15.5f * scale).sp),
          fontWeight = FontWeight.Bold,
          lineHeight = AppTextScale.standard((15.5f * scale).sp) * 1.5f,
        )
        // The body stops at three lines; anything longer is cut off.
        Text(
          text = hospitalText(language, bodyEn, bodyMy),
          color = HospitalMuted,
          fontSize = AppTextScale.standard((8.9f * scale).sp),
          lineHeight = AppTextScale.standard((8.9f * scale).sp) * 1.5f,
          maxLines = 3,
        )
      }

      Box(
        modifier = Modifier.size((36f * scale).dp).clip(CircleShape).background(background),
        contentAlignment = Alignment.Center,
      ) {
        Icon(
          imageVector = Icons.Outlined.ChevronRight,
          contentDescription = null,
          modifier = Modifier.size((23f * scale).dp),
          tint = accent,
        )
      }
    }

    Spacer(modifier = Modifier.height((11f * scale).dp))

    Row(
      modifier =
        Modifier.fillMaxWidth()
          .clip(RoundedCornerShape((14f * scale).dp))
          .background(Color(0xFFF7FAFB))
          .padding(horizontal = (4f * scale).dp, vertical = (8f * scale).dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Each feature gets weight(1f), so the strip is split into equal columns whatever the label
      // lengths. n features give n - 1 dividers. An empty list still draws the tinted strip with
      // only its padding.
      features.forEachIndexed { index, feature ->
        Column(
          modifier = Modifier.weight(1f).padding(horizontal = (2f * scale).dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Icon(
            imageVector = feature.icon,
            contentDescription = null,
            modifier = Modifier.size((18f * scale).dp),
            tint = accent,
          )
          Spacer(modifier = Modifier.height((3f * scale).dp))
          Text(
            text = hospitalText(language, feature.en, feature.my),
            color = HospitalMuted,
            fontSize = AppTextScale.standard((7.1f * scale).sp),
            fontWeight = FontWeight.Medium,
            lineHeight = AppTextScale.standard((7.1f * scale).sp) * 1.5f,
            maxLines = 2,
          )
        }
        // Divider between features, not after the last one
        if (index < features.lastIndex) {
          // The divider has a fixed height rather than filling the row, so a two-line label can
          // stand taller than its divider.
          VerticalDivider(
            modifier = Modifier.height((30f * scale).dp),
            color = Color(0xFFDCE5E7),
          )
        }
      }
    }
  }
}
