/*
 * Pairs an icon with two label strings, en and my, for one hospital feature.
 */
package com.example.onehealth.facilities

import androidx.compose.ui.graphics.vector.ImageVector

data class HospitalFeature(val icon: ImageVector, val en: String, val my: String)
