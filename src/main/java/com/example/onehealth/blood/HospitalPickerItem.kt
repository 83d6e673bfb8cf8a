/*
 * Draws one hospital row for a picker: a leading hospital badge, the hospital name above its
 * township, and a trailing column with distance, a Nearest tag and a selection check. Everything
 * shown comes from the three parameters, and the composable holds no state and sets no click
 * handling of its own. The selected flag recolours the badge and adds the check. nearestCode is
 * compared with option.code. A missing distanceKm hides the distance and the Nearest tag together.
 */
package com.example.onehealth.blood

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.facilities.HospitalOption
import com.example.onehealth.ui.AppTextScale

/** A hospital list row with township and nearest-distance context. */
@Composable
internal fun HospitalPickerItem(
    option: HospitalOption,
    nearestCode: String?,
    selected: Boolean,
) {

    // Vertical centring keeps the 38 dp badge and the trailing column lined up with the name block
    // when the name wraps onto two lines.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading hospital glyph in a tinted rounded square.
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(
                    if (selected) Brand.teal.copy(alpha = 0.12f) else Color(0xFFF2F6F7),
                    RoundedCornerShape(11.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon tint follows the same selected flag as the badge background, and the null
            // content description means the glyph carries no accessibility label of its own.
            UiIcon(
                Icons.Outlined.LocalHospital,
                null,
                Modifier.size(20.dp),
                if (selected) Brand.teal else Brand.muted,
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all width left over after the badge and trailing
        // column, so a long name wraps within that space.
        Column(Modifier.weight(1f)) {
            // The name is passed with translate set to false, while the Nearest label below leaves
            // that argument at its default.
            UiText(
                option.name,
                color = Brand.ink,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                translate = false,
                maxLines = 2,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiIcon(
                    Icons.Outlined.LocationOn,
                    null,
                    Modifier.size(13.dp),
                    Brand.muted,
                )
                Spacer(Modifier.width(3.dp))
                UiText(
                    option.townshipDisplay,
                    color = Brand.muted,
                    fontSize = 10.5.sp,
                    translate = false,
                    maxLines = 1,
                )
            }
        }
        // This gap separates the name column from the trailing column, which keeps its natural
        // width.
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = Alignment.End) {
            // When distanceKm is null, this whole block is skipped, so a hospital with no distance
            // never shows the Nearest tag either.
            option.distanceKm?.let { km ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UiIcon(
                        Icons.Outlined.LocationOn,
                        null,
                        Modifier.size(15.dp),
                        Brand.teal,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        hospitalDistanceLabel(km),
                        color = Brand.teal,
                        fontSize = AppTextScale.standard(12.5.sp),
                        fontWeight = FontWeight.Bold,
                    )
                }
                // If nearestCode is null, this matches only when option.code is also null.
                if (option.code == nearestCode) {
                    UiText(
                        "Nearest",
                        color = Brand.teal,
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The check sits under the distance block; with no distance the 3 dp spacer still
            // comes before it.
            if (selected) {
                Spacer(Modifier.height(3.dp))
                UiIcon(
                    Icons.Outlined.CheckCircle,
                    null,
                    Modifier.size(19.dp),
                    Brand.teal,
                )
            }
        }
    }
}
