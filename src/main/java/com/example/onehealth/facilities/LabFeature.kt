package com.example.onehealth.facilities

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; pairs an icon with en and my text.
 */
internal data class LabFeature(val icon: ImageVector, val en: String, val my: String)
