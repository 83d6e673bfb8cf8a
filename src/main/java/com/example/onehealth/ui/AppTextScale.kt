package com.example.onehealth.ui

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Pulls raw sp sizes onto one ramp — 10.5 / 12 / 15 / 18 — and shrinks
 * sizes above 28sp to three quarters. Non-sp sizes and sizes already on
 * the ramp pass through unchanged.
 */
object AppTextScale {
    val Caption = 10.5.sp
    val Body = 12.sp
    val Section = 15.sp
    val PageTitle = 18.sp
    @get:JvmName("captionAlias") val caption get() = Caption
    @get:JvmName("pageTitleAlias") val pageTitle get() = PageTitle

    fun standard(size: TextUnit): TextUnit {
        // Checked first, or 15 would become Body and 18 Section.
        if (!size.isSp || size == Caption || size == Body || size == Section || size == PageTitle) {
            return size
        }
        return when {
            size.value <= 12f -> Caption
            size.value <= 16f -> Body
            size.value <= 20f -> Section
            size.value <= 28f -> PageTitle
            else -> (size.value * 0.75f).sp
        }
    }
}
