/*
 * Holds the title, icon and accent color of one emergency option.
 */
package com.example.onehealth.emergency

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class EmergencyChoice(val title: String, val icon: ImageVector, val accent: Color)
