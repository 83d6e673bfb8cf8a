package com.example.onehealth.charity

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.ui.AppTextScale

private val CharityInk = Color(0xFF073B4C)

// Content of the action card: decorated background, header row and the feature strip below it.
@Composable
private fun charityActionCardContent(
    accent: Color,
    scale: Float,
    features: List<CharityFeature>,
    language: String,
    icon: ImageVector,
    eyebrowEn: String,
    eyebrowMy: String,
    titleEn: String,
    titleMy: String,
    bodyEn: String,
    bodyMy: String
) {
    Box(contentAlignment = Alignment.TopStart) {
        // matchParentSize sizes the Canvas to the Box after the Column is measured, so the
        // decoration never changes the card's size. Declared first, it draws beneath the content.
        Canvas(modifier = Modifier.matchParentSize()) {
            charityActionCardCanvas(accent = accent, canvas = this)
        }
        Column(
            modifier = Modifier.padding((10f * scale).dp),
            verticalArrangement = Arrangement.spacedBy((8f * scale).dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The minimum height keeps the row taller than the 72-unit icon tile, so short text
            // still leaves the tile vertically centred.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = (92f * scale).dp)
                    .padding(horizontal = (4f * scale).dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size((72f * scale).dp)
                        .background(accent.copy(alpha = 0.095f), RoundedCornerShape((18f * scale).dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // A null contentDescription leaves this icon out of accessibility output, so
                    // the text carries the meaning.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size((38f * scale).dp),
                        tint = accent
                    )
                }
                Spacer(modifier = Modifier.width((16f * scale).dp))
                // weight(1f) gives the text whatever width the fixed icon tile, chevron and
                // spacers leave, so long text wraps or ellipsizes instead of pushing the chevron
                // off the card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy((3f * scale).dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Line height is 1.5 times the same scaled font size. At scale 1, an 8.4 sp
                    // base gives a 12.6 sp line before AppTextScale adjusts it.
                    Text(
                        text = charityText(language, eyebrowEn, eyebrowMy),
                        color = accent,
                        fontSize = AppTextScale.standard((8.4f * scale).sp),
                        fontWeight = FontWeight.Bold,
                        lineHeight = AppTextScale.standard((8.4f * scale).sp) * 1.5f,
                        maxLines = 2
                    )
                    Text(
                        text = charityText(language, titleEn, titleMy),
                        color = CharityInk,
                        fontSize = AppTextScale.standard((19.5f * scale).sp),
                        fontWeight = FontWeight.Bold,
                        lineHeight = AppTextScale.standard((19.5f * scale).sp) * 1.5f,
                        maxLines = 2
                    )
                    Text(
                        text = charityText(language, bodyEn, bodyMy),
                        color = Color(0xFF607781),
                        fontSize = AppTextScale.standard((10.5f * scale).sp),
                        lineHeight = AppTextScale.standard((10.5f * scale).sp) * 1.5f,
                        maxLines = 3
                    )
                }
                Spacer(modifier = Modifier.width((5f * scale).dp))
                Box(
                    modifier = Modifier
                        .size((39f * scale).dp)
                        .background(accent.copy(alpha = 0.100f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The chevron is decorative for accessibility as well; only the text is
                    // announced.
                    Icon(
                        imageVector = Icons.Outlined.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size((29f * scale).dp),
                        tint = accent
                    )
                }
            }
            CharityFeatureStrip(scale = scale, accent = accent, features = features, language = language)
        }
    }
}

private fun charityActionCardCanvas(accent: Color, canvas: DrawScope) {
    // Offsets scale with density, so the x ends sit 12 and 16 dp from the left edge. The y ends
    // are fractions of the height: at 300 px, y runs from 117 to 126.
    canvas.run {
        drawLine(
            color = Color(0xFFC6D1DD).copy(alpha = 0.42f),
            start = Offset(12f * density, size.height * 0.39f),
            end = Offset(16f * density, size.height * 0.42f),
            strokeWidth = 2f * density,
            cap = StrokeCap.Round
        )
    }
}
