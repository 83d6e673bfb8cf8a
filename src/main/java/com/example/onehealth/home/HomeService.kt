/*
 * Value holder for one home service: three strings, two colors, an Int list.
 */
package com.example.onehealth.home

import androidx.compose.ui.graphics.Color

internal data class HomeService(
    val title: String,
    val detail: String,
    val action: String,
    val color: Color,
    val bg: Color,
    val art: List<Int>,
)
