package com.example.onehealth.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.example.onehealth.ui.LocalDarkTheme

/**
 * Static local: a new provided value recomposes the whole subtree below the provider, not only the
 * readers. Without a provider, the default artwork is used.
 */
private val LocalHomeDesignArtwork = staticCompositionLocalOf<ImageBitmap> { defaultHomeDesignArtwork() }

@Composable
private fun ServiceArt(title: String, color: Color, art: List<Int>, modifier: Modifier) {
    // Dark theme always draws vector art and ignores both the art list and the shared artwork.
    // Titles must match exactly, case included.
    if (LocalDarkTheme.current) DarkServiceArt(title, color, modifier)
    // Known services use fixed regions of the shared design artwork.
    else when (title) {
        "Emergency" -> ReferenceArt(listOf(485, 886, 275, 172), modifier, LocalHomeDesignArtwork.current)
        "Blood" -> ReferenceArt(listOf(118, 870, 211, 190), modifier, LocalHomeDesignArtwork.current)
        "Transportation" -> ReferenceArt(listOf(455, 1212, 435, 225), modifier, LocalHomeDesignArtwork.current)
        else -> ReferenceArt(art, modifier)
    }
}

@Composable
private fun DarkServiceArt(title: String, color: Color, modifier: Modifier) = Canvas(modifier) {
    val top = color.copy(alpha = 0.96f)
    val bottom = color.copy(alpha = 0.72f)
    val outline = Color.White.copy(alpha = 0.42f)
    when (title) {
        "Transportation" -> {
            drawOval(top, topLeft = Offset(size.width * 0.08f, size.height * 0.30f), size = Size(size.width * 0.84f, size.height * 0.54f))
            drawRoundRect(bottom, Offset(size.width * 0.24f, size.height * 0.36f), Size(size.width * 0.52f, size.height * 0.38f), CornerRadius(42f, 42f))
            // The two wheels share one y and one radius, at 0.39 and 0.66 of the width.
            drawCircle(Color.White.copy(alpha = 0.58f), radius = size.minDimension * 0.08f, center = Offset(size.width * 0.39f, size.height * 0.58f))
            drawCircle(Color.White.copy(alpha = 0.58f), radius = size.minDimension * 0.08f, center = Offset(size.width * 0.66f, size.height * 0.58f))
        }
        "Emergency" -> {
            drawOval(top, topLeft = Offset(size.width * 0.10f, size.height * 0.10f), size = Size(size.width * 0.80f, size.height * 0.78f))
            // These two outline bars overlap into a cross; both centre on half the width (0.38 +
            // 0.24/2 = 0.50).
            drawRoundRect(outline, Offset(size.width * 0.38f, size.height * 0.22f), Size(size.width * 0.24f, size.height * 0.50f))
            drawRoundRect(outline, Offset(size.width * 0.26f, size.height * 0.38f), Size(size.width * 0.48f, size.height * 0.24f))
        }
        else -> {
            drawRoundRect(top, Offset(size.width * 0.18f, size.height * 0.24f), Size(size.width * 0.64f, size.height * 0.56f), CornerRadius(34f, 34f))
            // The two ovals mirror each other: 0.04 to 0.28 at the top and 0.76 to 1.00 at the
            // bottom.
            drawOval(outline, topLeft = Offset(size.width * 0.42f, size.height * 0.04f), size = Size(size.width * 0.16f, size.height * 0.24f))
            drawOval(outline, topLeft = Offset(size.width * 0.42f, size.height * 0.76f), size = Size(size.width * 0.16f, size.height * 0.24f))
        }
    }
}

@Composable
private fun CardBackgroundDecoration(title: String, color: Color) = Canvas(Modifier.fillMaxSize()) {
    drawCardBackground(color, title, this)
}

private fun drawCardBackground(color: Color, title: String, drawScope: DrawScope) = drawScope.run {
    val bright = Color.White.copy(alpha = 0.74f)
    // Centred at (x, y); radius 6 gives a 12 by 12 box from (x-6, y-6).
    fun oval(x: Float, y: Float, radius: Float) = drawOval(bright, topLeft = Offset(x - radius, y - radius), size = Size(radius * 2f, radius * 2f))
    fun plus(x: Float, y: Float, size: Float) { drawLine(bright, Offset(x - size / 2f, y), Offset(x + size / 2f, y), 5f); drawLine(bright, Offset(x, y - size / 2f), Offset(x, y + size / 2f), 5f) }
    when (title) {
        "Emergency" -> { oval(size.width * .79f, size.height * .26f, 6f); drawLine(bright, Offset(size.width * .72f, size.height * .19f), Offset(size.width * .86f, size.height * .31f), 4f); drawLine(bright, Offset(size.width * .86f, size.height * .19f), Offset(size.width * .72f, size.height * .31f), 4f); plus(size.width * .61f, size.height * .36f, 17f); oval(size.width * .92f, size.height * .56f, 5f); drawRoundRect(bright, Offset(size.width * .86f, size.height * .64f), Size(size.width * .13f, 20f), CornerRadius.Zero) }
        "Blood" -> { drawCircle(Color.White.copy(alpha = 0.70f), radius = size.minDimension * 0.48f, center = Offset(size.width * 0.80f, size.height * 0.22f), style = Stroke(18f, cap = StrokeCap.Round)); plus(size.width * .62f, size.height * .32f, 17f); plus(size.width * .79f, size.height * .55f, 25f); oval(size.width * .84f, size.height * .45f, 6f); oval(size.width * .91f, size.height * .67f, 6f) }
        else -> {
            // Fixed pixel offsets, so this cross inside a 56 by 36 frame does not scale with the
            // card.
            val cx = size.width * 0.82f; val cy = size.height * 0.48f
            drawLine(bright, Offset(cx - 13f, cy), Offset(cx + 13f, cy), 5f); drawLine(bright, Offset(cx, cy - 20f), Offset(cx, cy + 20f), 5f)
            drawLine(bright, Offset(cx - 28f, cy - 18f), Offset(cx + 28f, cy - 18f), 5f); drawLine(bright, Offset(cx - 28f, cy + 18f), Offset(cx + 28f, cy + 18f), 5f)
            drawLine(bright, Offset(cx - 28f, cy - 18f), Offset(cx - 28f, cy + 18f), 5f); drawLine(bright, Offset(cx + 28f, cy - 18f), Offset(cx + 28f, cy + 18f), 5f)
        }
    }
}
