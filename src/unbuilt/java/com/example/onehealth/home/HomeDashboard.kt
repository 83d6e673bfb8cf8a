package com.example.onehealth.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AirportShuttle
import androidx.compose.material.icons.outlined.Bloodtype
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.LocalPharmacy
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.example.onehealth.core.i18n.UiIcon

private val LocalHomeDesignArtwork = staticCompositionLocalOf<ImageBitmap?> { null }

/**
 * Default is null, so ReferenceArt shows its placeholder unless a provider supplies a bitmap; a
 * static local recomposes the whole subtree when its value changes.
 */
private val LocalHomeArtwork = staticCompositionLocalOf<ImageBitmap?> { null }

@Composable
fun ReferenceArt(
    rect: List<Int>,
    modifier: Modifier,
    source: ImageBitmap? = LocalHomeArtwork.current,
) {
    if (source == null) {
        // The same modifier keeps the placeholder's size identical to the artwork's.
        Box(modifier.background(Color(0xFFE0F2ED), RoundedCornerShape(8.dp)))
    } else {
        // Draws the rect region of the source scaled to fit, centered in the canvas.
        Canvas(modifier) {
            // rect is read as [x, y, width, height] in source pixels, so it needs at least four
            // entries and a positive width and height.
            val sourceWidth = rect[2]
            val sourceHeight = rect[3]
            // Taking the smaller ratio keeps the whole region visible. For a 200x100 canvas and a
            // 100x100 region, the scale is 1 and the image sits at (50, 0).
            val scale = minOf(size.width / sourceWidth, size.height / sourceHeight)
            val drawWidth = sourceWidth * scale
            val drawHeight = sourceHeight * scale
            drawImage(
                image = source,
                srcOffset = IntOffset(rect[0], rect[1]),
                srcSize = IntSize(sourceWidth, sourceHeight),
                dstOffset = IntOffset(
                    ((size.width - drawWidth) / 2f).toInt(),
                    ((size.height - drawHeight) / 2f).toInt()
                ),
                dstSize = IntSize(
                    drawWidth.toInt().coerceAtLeast(1),
                    drawHeight.toInt().coerceAtLeast(1)
                )
            )
        }
    }
}

@Composable
private fun DarkServiceArt(title: String, color: Color, modifier: Modifier) {
    // Titles must match these exact strings; any other text, translated titles included, gets the
    // generic icon.
    val icon = when (title) {
        "Hospital & Clinic" -> Icons.Outlined.LocalHospital
        "Pharmacy / Medical Shop" -> Icons.Outlined.LocalPharmacy
        "Transportation" -> Icons.Outlined.AirportShuttle
        "Blood" -> Icons.Outlined.Bloodtype
        "Emergency" -> Icons.Outlined.MedicalServices
        "Charity & Rescue" -> Icons.Outlined.VolunteerActivism
        else -> Icons.Outlined.HealthAndSafety
    }
    Box(
        modifier = modifier.background(color.copy(alpha = 0.10f), RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .background(color.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            UiIcon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(34.dp),
                tint = color
            )
        }
    }
}
