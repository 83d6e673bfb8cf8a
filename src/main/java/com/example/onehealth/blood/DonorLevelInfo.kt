package com.example.onehealth.blood

import androidx.compose.ui.graphics.Color

/**
 * A donor level and the next one, with the donation counts that bound it; a data class gives it value equality and copy.
 */
internal data class DonorLevelInfo(val current: String, val next: String, val start: Int, val target: Int, val accent: Color)
