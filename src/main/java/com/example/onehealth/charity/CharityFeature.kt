package com.example.onehealth.charity

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs an icon with its en and my label.
 */
data class CharityFeature(
    val icon: ImageVector,
    val en: String,
    val my: String
)
