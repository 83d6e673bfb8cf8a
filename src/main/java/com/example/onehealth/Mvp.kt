/*
 * Groups display text, an icon and a color into one private value type.
 */
package com.example.onehealth

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class Mvp(
    val title: String,
    val description: String,
    val action: String,
    val icon: ImageVector,
    val color: Color
)
