package com.example.onehealth.charity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.ui.AppTextScale

// Draws two soft, oversized ovals behind the action card: a white highlight and a faint accent tint.
private fun charityActionCardCanvasLambda(
    accent: Color,
    canvas: DrawScope
) {
    // Spans x from -0.13w to 1.25w and y from -0.62h to 0.62h, so the highlight is centred near
    // the top edge and extends past both sides.
    canvas.drawOval(
        color = Color.White.copy(alpha = 0.42f),
        topLeft = Offset(-canvas.size.width * 0.13f, -canvas.size.height * 0.62f),
        size = Size(canvas.size.width * 1.38f, canvas.size.height * 1.24f)
    )
    // Covers y from 0.54h to 1.26h, running below the bottom edge; alpha 0.025 keeps the tint
    // barely visible.
    canvas.drawOval(
        color = accent.copy(alpha = 0.025f),
        topLeft = Offset(-canvas.size.width * 0.12f, canvas.size.height * 0.54f),
        size = Size(canvas.size.width * 1.48f, canvas.size.height * 0.72f)
    )
}

@Composable
private fun CharityFeatureStrip(
    scale: Float,
    accent: Color,
    features: List<CharityFeature>,
    language: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = (47.dp * scale))
            .background(
                color = Color.White.copy(alpha = 0.56f),
                shape = RoundedCornerShape(17.dp * scale)
            )
            .padding(horizontal = 5.dp * scale, vertical = 7.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Dividers go only between items, so n features give n-1 dividers; an empty list still
        // draws the background at its minimum height.
        features.forEachIndexed { index, feature ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(24.dp * scale)
                        .background(accent.copy(alpha = 0.17f))
                )
            }
            // Equal weights split the width left after the 1.dp dividers evenly among features.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 3.dp * scale),
                verticalArrangement = Arrangement.spacedBy(3.dp * scale),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The label text carries the meaning, so the icon has no content description.
                Icon(
                    imageVector = feature.icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp * scale),
                    tint = accent
                )
                // Line height is 1.5 times the scaled font size; two lines at most keep each cell
                // within the strip.
                Text(
                    text = charityText(language, feature.en, feature.my),
                    color = Color(0xFF647983),
                    fontSize = AppTextScale.standard((scale * 7.5f).sp),
                    textAlign = TextAlign.Center,
                    lineHeight = AppTextScale.standard((7.5f * scale).sp) * 1.5f,
                    maxLines = 2
                )
            }
        }
    }
}

@Composable
private fun CharityNotice(scale: Float, language: String) {
    // The test tag is how this notice is found in UI tests.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("charity-notice"),
        shape = RoundedCornerShape(19.dp * scale),
        color = Color(0xFFEAF7F4)
    ) {
        CharityNoticeContent(scale, language)
    }
}
