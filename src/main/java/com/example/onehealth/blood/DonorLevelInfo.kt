package com.example.onehealth.blood

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; being a data class gives it value equality and copy.
 */
private data class DonorLevelInfo(val current: String, val next: String, val start: Int, val target: Int, val accent: Color)
