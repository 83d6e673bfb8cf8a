/*
 * Provides the Compose visuals for the auth screens: two full-screen backdrops that paint a
 * gradient and then translucent shapes on a Canvas, plus two translucent Surface containers that
 * hold caller content. ModernHealthBackdrop and both containers switch between a dark and a light
 * palette by running the theme background through the private luminance helper at the end of the
 * file and comparing it with 0.3. ReferenceAuthBackdrop uses one fixed palette whatever the theme.
 * Shape positions and sizes are fractions of the canvas size, so the layout scales with the
 * screen, while stroke widths and dot radii stay in raw pixels.
 */
package com.example.onehealth.auth

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.unit.dp

@Composable
fun ModernHealthBackdrop(modifier: Modifier = Modifier) {
    // A mid grey background (0.5 per channel) gives about 0.214, which is below 0.3 and so counts
    // as dark; white gives 1.0.
    val isDark = MaterialTheme.colorScheme.background.luminanceSafe() < 0.3f

    val top = if (isDark) Color(0xFF071B1A) else Color(0xFFF4FFFC)
    val middle = if (isDark) Color(0xFF0A2425) else Color(0xFFF7FBFF)
    val bottom = if (isDark) Color(0xFF101D2A) else Color(0xFFF3F8FF)

    // The gradient end is a fixed pixel offset, not a fraction of the size, so a small screen
    // shows only the early part of the blend and a larger one is clamped to the bottom colour past
    // that point.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(top, middle, bottom),
                    start = Offset.Zero,
                    end = Offset(1400f, 2200f)
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val deepMint = Color(0xFF11A998)
            val softMint = Color(0xFF6ED8B8)
            val softBlue = Color(0xFF4E9DE8)

            // Radii come from minDimension so the circles keep the same weight in portrait and
            // landscape; their centres sit near the edges, so parts of them fall outside the
            // canvas.
            drawCircle(
                color = deepMint.copy(alpha = if (isDark) 0.16f else 0.12f),
                radius = size.minDimension * 0.48f,
                center = Offset(size.width * 0.95f, size.height * 0.06f)
            )
            drawCircle(
                color = softBlue.copy(alpha = if (isDark) 0.12f else 0.09f),
                radius = size.minDimension * 0.42f,
                center = Offset(size.width * 0.04f, size.height * 0.72f)
            )
            drawCircle(
                color = softMint.copy(alpha = 0.10f),
                radius = size.minDimension * 0.25f,
                center = Offset(size.width * 0.82f, size.height * 0.86f)
            )

            val lines = 6
            // Rows start at 16% of the height and step by 12%, so the six lines sit at 0.16, 0.28
            // … 0.76 of the height; each end drops a further 2.5% to give a slight downward slant.
            repeat(lines) { i ->
                val y = size.height * (0.16f + i * 0.12f)
                drawLine(
                    color = Color.White.copy(alpha = if (isDark) 0.025f else 0.22f),
                    start = Offset(size.width * 0.08f, y),
                    end = Offset(size.width * 0.92f, y + (size.height * 0.025f)),
                    strokeWidth = 1.2f
                )
            }
        }
    }
}

@Composable
fun PremiumPanel(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val isDark = MaterialTheme.colorScheme.background.luminanceSafe() < 0.3f

    val corners = RoundedCornerShape(30.dp)
    // The dark branch keeps the theme's surface colour, while the light branch forces white; both
    // are slightly transparent so the backdrop faintly shows through.
    val panelColor = if (isDark) {
        MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
    } else {
        Color.White.copy(alpha = 0.90f)
    }

    Surface(
        modifier = modifier,
        shape = corners,
        tonalElevation = 3.dp,
        shadowElevation = 10.dp,
        color = panelColor
    ) {
        // The Column fills the Surface's width, and compact mode tightens both the inner padding
        // (14 vs 20 dp) and the gap between children (9 vs 14 dp).
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(if (compact) 14.dp else 20.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 9.dp else 14.dp),
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

@Composable
fun FrostedPill(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    val isDark = MaterialTheme.colorScheme.background.luminanceSafe() < 0.3f

    // In dark mode the pill is nearly transparent, so its shape comes mostly from the elevation
    // shadow.
    val pillColor = if (isDark) {
        Color.White.copy(alpha = 0.06f)
    } else {
        Color.White.copy(alpha = 0.74f)
    }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        tonalElevation = 1.dp,
        shadowElevation = 2.dp,
        color = pillColor
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            content = content
        )
    }
}

@Composable
fun ReferenceAuthBackdrop(modifier: Modifier = Modifier) {
    // This backdrop ignores the theme, so in dark mode it still paints its light palette.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFF8FEFF),
                        Color(0xFFDDF9FF),
                        Color(0xFFBEF4F1),
                        Color(0xFFD9F2FF),
                        Color(0xFFF9FEFF)
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(1300f, 2300f)
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // Radii here scale with width only, unlike ModernHealthBackdrop, so in landscape the
            // circles grow relative to the height.
            drawCircle(
                color = Color(0xFF19D1BF).copy(alpha = 0.19f),
                radius = w * 0.58f,
                center = Offset(w * 0.96f, h * 0.08f)
            )
            drawCircle(
                color = Color(0xFF2E9EF4).copy(alpha = 0.13f),
                radius = w * 0.50f,
                center = Offset(w * 0.06f, h * 0.32f)
            )
            drawCircle(
                color = Color(0xFF00D7C7).copy(alpha = 0.13f),
                radius = w * 0.44f,
                center = Offset(w * 0.82f, h * 0.88f)
            )

            // Builds a closed band: the top edge runs from 10% left of the canvas to 12% past its
            // right edge through two S-curves whose control points sit amp above and below y. The
            // path then drops 12% of the height and curves back. For y = 0.19h the band's lower
            // edge ends near 0.31h on the right and 0.29h on the left.
            fun drawWave(
                y: Float,
                amp: Float,
                color: Color
            ) {
                val path = Path().apply {
                    moveTo(-w * 0.1f, y)
                    cubicTo(
                        w * 0.18f,
                        y - amp,
                        w * 0.37f,
                        y + amp,
                        w * 0.62f,
                        y
                    )
                    cubicTo(
                        w * 0.79f,
                        y - amp * 0.78f,
                        w * 1.02f,
                        y + amp * 0.58f,
                        w * 1.12f,
                        y
                    )
                    // Starting and ending outside the canvas keeps the band's ends hidden, so no
                    // hard edge shows at the screen sides.
                    lineTo(w * 1.12f, y + h * 0.12f)
                    cubicTo(
                        w * 0.84f,
                        y + h * 0.08f,
                        w * 0.55f,
                        y + h * 0.16f,
                        -w * 0.1f,
                        y + h * 0.1f
                    )
                    close()
                }
                drawPath(path = path, color = color)
            }

            // Later draws paint over earlier ones, so each pair of waves overlaps in this order:
            // the white band first, then the tinted one just below it.
            drawWave(
                y = h * 0.19f,
                amp = h * 0.032f,
                color = Color.White.copy(alpha = 0.46f)
            )
            drawWave(
                y = h * 0.24f,
                amp = h * 0.026f,
                color = Color(0xFF4DDCD4).copy(alpha = 0.22f)
            )
            drawWave(
                y = h * 0.78f,
                amp = h * 0.030f,
                color = Color(0xFF3AAFF3).copy(alpha = 0.14f)
            )
            drawWave(
                y = h * 0.84f,
                amp = h * 0.035f,
                color = Color.White.copy(alpha = 0.48f)
            )

            val points = listOf(
                Offset(w * 0.10f, h * 0.08f),
                Offset(w * 0.24f, h * 0.15f),
                Offset(w * 0.48f, h * 0.06f),
                Offset(w * 0.73f, h * 0.12f),
                Offset(w * 0.90f, h * 0.18f),
                Offset(w * 0.08f, h * 0.54f),
                Offset(w * 0.92f, h * 0.62f),
                Offset(w * 0.18f, h * 0.90f),
                Offset(w * 0.78f, h * 0.94f)
            )

            // Even indices get the brighter alpha, and indices 0, 3 and 6 get the larger 5.5 px
            // radius, which gives the nine dots a varied pattern without random numbers.
            points.forEachIndexed { index, point ->
                drawCircle(
                    color = Color.White.copy(alpha = if (index % 2 == 0) 0.92f else 0.65f),
                    radius = if (index % 3 == 0) 5.5f else 3.2f,
                    center = point
                )
            }
        }
    }
}

/**
 * Computes sRGB relative luminance: each channel is linearised, with a straight division below the
 * 0.03928 cutoff and the 2.4 power curve above it, then weighted toward green. Alpha plays no
 * part, so a transparent colour is judged only by its RGB values.
 */
private fun Color.luminanceSafe(): Float {
    fun channelLuminance(c: Float): Float {
        return if (c <= 0.03928f) c / 12.92f else Math.pow(((c + 0.055f) / 1.055f).toDouble(), 2.4).toFloat()
    }
    val r = channelLuminance(red)
    val g = channelLuminance(green)
    val b = channelLuminance(blue)
    return 0.2126f * r + 0.7152f * g + 0.0722f * b
}
