package com.example.onehealth.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.dp
import com.example.onehealth.R

/**
 * Any change to the provided bitmap recomposes everything under the provider. The factory runs
 * only where no provider is present.
 */
val LocalHomeArtwork = staticCompositionLocalOf<ImageBitmap> {
    localHomeArtworkDefault()
}

val LocalHomeDesignArtwork = staticCompositionLocalOf<ImageBitmap> {
    localHomeDesignArtworkDefault()
}
private fun DrawScope.drawCardDecoration(color: Color, title: String) {
    // Faint category-specific shapes drawn behind a card
    val decorationColor = color.copy(alpha = 0.08f)
    // Titles must match these exact strings, case included; any other title falls to the generic
    // circle in else.
    when (title) {
        "Blood" -> {
            // Pulse/Heart wave silhouette
            drawCircle(decorationColor, radius = size.width * 0.35f, center = Offset(size.width * 0.8f, size.height * 0.2f))
            // Halo shares the first circle's center at 1.5 times its radius, e.g. 0.35 × 1.5 =
            // 0.525 of the card width.
            drawCircle(color.copy(alpha = 0.04f), radius = size.width * 0.35f * 1.5f, center = Offset(size.width * 0.8f, size.height * 0.2f))
            
            val path = Path().apply {
                moveTo(0f, size.height * 0.75f)
                lineTo(size.width * 0.2f, size.height * 0.75f)
                // Rises to half height, then drops to 0.95 before returning to the 0.75 baseline,
                // giving one pulse spike.
                lineTo(size.width * 0.35f, size.height * 0.5f)
                lineTo(size.width * 0.5f, size.height * 0.95f)
                lineTo(size.width * 0.65f, size.height * 0.75f)
                lineTo(size.width, size.height * 0.75f)
            }
            drawPath(path, decorationColor, style = Stroke(width = 3.dp.toPx(), join = StrokeJoin.Round))
        }
        "Emergency" -> {
            // Medical cross silhouettes
            val cX = size.width * 0.75f
            val cY = size.height * 0.3f
            val crossWidth = size.width * 0.12f
            val crossLength = size.width * 0.4f
            
            val crossPath = Path().apply {
                // Both bars share the center and swap width and length, so they cross in the
                // middle. At a 200 px wide card the bars are 80 × 24 px, and the fixed 12 px
                // corner radius equals half the bar width.
                addRoundRect(RoundRect(cX - crossLength/2, cY - crossWidth/2, cX + crossLength/2, cY + crossWidth/2, CornerRadius(12f, 12f)))
                addRoundRect(RoundRect(cX - crossWidth/2, cY - crossLength/2, cX + crossWidth/2, cY + crossLength/2, CornerRadius(12f, 12f)))
            }
            drawPath(crossPath, decorationColor)
            drawCircle(decorationColor, radius = size.width * 0.4f, center = Offset(0f, size.height))
        }
        "Transportation" -> {
            // Route / Navigation roadmap silhouette
            val path = Path().apply {
                moveTo(size.width * 0.4f, size.height * 0.8f)
                quadraticBezierTo(size.width * 0.6f, size.height * 0.9f, size.width * 0.85f, size.height * 0.3f)
            }
            drawPath(path, color.copy(alpha = 0.1f), style = Stroke(width = 4.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(15f, 15f), 0f)))
            // Centered on the curve's end point, so both circles mark where the dashed route ends.
            drawCircle(decorationColor, radius = 20.dp.toPx(), center = Offset(size.width * 0.85f, size.height * 0.3f))
            drawCircle(color.copy(alpha = 0.05f), radius = 35.dp.toPx(), center = Offset(size.width * 0.85f, size.height * 0.3f))
        }
        "Charity & Rescue" -> {
            // Corner circles with a small plus sign
            drawCircle(decorationColor, radius = size.width * 0.6f, center = Offset(size.width, size.height))
            drawCircle(color.copy(alpha = 0.04f), radius = size.width * 0.8f, center = Offset(size.width, size.height), style = Stroke(width = 2.dp.toPx()))
            val hX = size.width * 0.2f
            val hY = size.height * 0.8f
            val handPath = Path().apply {
                // These sizes are raw pixels, not dp, so the plus sign is always 30 × 8 px
                // whatever the card size or screen density.
                addRect(Rect(hX - 15f, hY - 4f, hX + 15f, hY + 4f))
                addRect(Rect(hX - 4f, hY - 15f, hX + 4f, hY + 15f))
            }
            drawPath(handPath, decorationColor)
        }
        else -> {
            drawCircle(decorationColor, radius = size.width * 0.5f, center = Offset(size.width * 0.8f, size.height * 0.8f))
        }
    }
}

@Composable
fun HomeDashboard(
    name: String,
    location: String,
    draftCount: Int,
    onLocationClick: () -> Unit,
    navigate: (String) -> Unit
) {
    val homeArtwork = ImageBitmap.imageResource(R.drawable.home_reference)
    val homeDesignArtwork = ImageBitmap.imageResource(R.drawable.home_design_reference)

    // Both artworks are provided around the content, so anything inside can read them without
    // passing them down.
    CompositionLocalProvider(
        LocalHomeArtwork provides homeArtwork,
        LocalHomeDesignArtwork provides homeDesignArtwork
    ) {
        homeDashboardContent(
            name = name,
            location = location,
            onLocationClick = onLocationClick,
            navigate = navigate
        )
    }
}
