package com.example.onehealth.facilities

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs an icon with en and my text, for the laboratory landing's cards.
 */
internal data class LabFeature(val icon: ImageVector, val en: String, val my: String)
