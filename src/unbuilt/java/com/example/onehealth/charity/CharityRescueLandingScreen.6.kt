package com.example.onehealth.charity

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Clickable action card: a full-width bordered surface whose corner radius follows the scale.
@Composable
private fun CharityActionCard(
    scale: Float,
    accent: Color,
    background: Color,
    eyebrowEn: String,
    eyebrowMy: String,
    titleEn: String,
    titleMy: String,
    bodyEn: String,
    bodyMy: String,
    icon: ImageVector,
    features: List<CharityFeature>,
    language: String,
    onClick: () -> Unit,
) {
    // Only the corner radius scales: at scale 1.5 it is 28.5.dp, while the border stays 1.dp and
    // the elevation 1.dp. The border takes the accent at 19% alpha. Passing onClick to Surface
    // makes the whole card one click target.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(19.dp * scale),
        color = background,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.19f)),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("charity-action-card"),
    ) {
        // Both text variants and language pass through unchanged, so this card does no language
        // selection itself.
        CharityActionCardContent(
            scale = scale,
            accent = accent,
            icon = icon,
            eyebrowEn = eyebrowEn,
            eyebrowMy = eyebrowMy,
            titleEn = titleEn,
            titleMy = titleMy,
            bodyEn = bodyEn,
            bodyMy = bodyMy,
            features = features,
            language = language,
        )
    }
}
