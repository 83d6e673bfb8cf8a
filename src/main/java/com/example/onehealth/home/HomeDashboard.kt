/*
 * Builds the home screen with Jetpack Compose: a header of logo and icon buttons, a location chip
 * and search field, matching suggestions, a greeting banner, service cards and a grid of
 * coming-soon services. HomeDashboard loads two drawables and provides them through
 * LocalHomeArtwork and LocalHomeDesignArtwork. ReferenceArt and ServiceArt read those locals to
 * crop regions out of the bitmaps, and reading either local outside that provider throws. Every
 * tap leaves the screen only through the navigate callback, passing a route string that is often
 * the service title itself. LocalDarkTheme switches the header logo, the card tints and the
 * service art, which becomes an icon instead of a cropped bitmap.
 */
package com.example.onehealth.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.AirportShuttle
import androidx.compose.material.icons.outlined.Bloodtype
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContactPage
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.LocalPharmacy
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.Brand
import com.example.onehealth.R
import com.example.onehealth.core.i18n.LocalLanguage
import com.example.onehealth.core.i18n.LocalSetLanguage
import com.example.onehealth.core.i18n.LocalSetLanguageBarVisible
import com.example.onehealth.core.i18n.LocalTranslations
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.i18n.translateText
import com.example.onehealth.profile.ProfileAvatar
import com.example.onehealth.ui.AppTextScale
import com.example.onehealth.ui.LocalDarkTheme

/**
 * Draws one rectangular region of a bitmap inside the modifier's bounds. rect is read as x, y,
 * width and height in source pixels, so it needs at least four entries. The source defaults to
 * LocalHomeArtwork, so calling without a source outside HomeDashboard throws from that local's
 * default.
 */
@Composable
fun ReferenceArt(
    rect: List<Int>,
    modifier: Modifier,
    source: ImageBitmap? = LocalHomeArtwork.current,
) {
    // source is null only when a caller passes null explicitly, since both artwork locals have a
    // non-null type; a flat placeholder then takes the same space.
    if (source == null) {
        // The 8 dp rounded placeholder draws nothing from the rect, so any rect list is accepted
        // on this branch.
        Box(modifier.background(Color(0xFFE0F2ED), RoundedCornerShape(8.dp)))
    } else {
        // Draws the rect region of the source scaled to fit, centered in the canvas.
        Canvas(modifier) {
            val sourceWidth = rect[2]
            val sourceHeight = rect[3]
            // Fit scaling: with a 200 by 100 px canvas and a 100 by 100 region, scale is min(2, 1)
            // = 1. The image is then drawn 100 by 100 with an offset of 50 px horizontally and 0
            // vertically, leaving empty bars at the sides.
            val scale = minOf(size.width / sourceWidth, size.height / sourceHeight)
            val drawWidth = sourceWidth * scale
            val drawHeight = sourceHeight * scale
            // Destination offsets and sizes are truncated to whole pixels, and coerceAtLeast(1)
            // keeps a tiny scale from producing a zero-size destination.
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

/**
 * Dark-theme replacement for the cropped artwork: a translucent tinted panel holding a circle and
 * an icon picked by the exact title string.
 */
@Composable
private fun DarkServiceArt(title: String, color: Color, modifier: Modifier) {
    // Titles are matched exactly and in English; any other title, such as "Laboratory", falls back
    // to the health-and-safety icon.
    val icon = when (title) {
        "Hospital & Clinic" -> Icons.Outlined.LocalHospital
        "Pharmacy / Medical Shop" -> Icons.Outlined.LocalPharmacy
        "Transportation" -> Icons.Outlined.AirportShuttle
        "Blood" -> Icons.Outlined.Bloodtype
        "Emergency" -> Icons.Outlined.MedicalServices
        "Charity & Rescue" -> Icons.Outlined.VolunteerActivism
        else -> Icons.Outlined.HealthAndSafety
    }
    // Two tints of the same colour, 10% for the panel and 18% for the circle, give the icon a halo
    // without adding another colour.
    Box(
        modifier = modifier.background(color.copy(alpha = 0.10f), RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center
    ) {
        // The circle is fixed at 54 dp whatever the panel size, and the outer Box centres it.
        Box(
            modifier = Modifier
                .size(54.dp)
                .background(color.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The title doubles as the content description, so screen readers announce the service
            // name.
            UiIcon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(34.dp),
                tint = color
            )
        }
    }
}

/**
 * Chooses the art for a service card. In dark theme every title gets DarkServiceArt. In light
 * theme three titles use fixed regions of the design artwork and do not read the art argument, and
 * every other title crops art from the home artwork.
 */
@Composable
private fun ServiceArt(title: String, color: Color, art: List<Int>, modifier: Modifier) {
    // The theme check comes first, so no art region is read in dark theme.
    if (LocalDarkTheme.current) DarkServiceArt(title, color, modifier)
    // Known services use fixed regions of the shared design artwork.
    else when (title) {
        "Emergency" -> ReferenceArt(listOf(485, 886, 275, 172), modifier, LocalHomeDesignArtwork.current)
        "Blood" -> ReferenceArt(listOf(118, 870, 211, 190), modifier, LocalHomeDesignArtwork.current)
        "Transportation" -> ReferenceArt(listOf(455, 1212, 435, 225), modifier, LocalHomeDesignArtwork.current)
        else -> ReferenceArt(art, modifier)
    }
}

/**
 * Fills the parent with a canvas and hands its DrawScope to drawCardBackground. Because it sizes
 * to the parent, it belongs inside a container that already has a size, such as a card Box.
 */
@Composable
private fun CardBackgroundDecoration(title: String, color: Color) = Canvas(Modifier.fillMaxSize()) {
    drawCardBackground(color, title, this)
}

/**
 * Paints light marks over a card: "Emergency" and "Blood" get their own shapes, and every other
 * title gets a framed plus. Positions are fractions of the canvas size, while radii, lengths and
 * stroke widths are raw pixels, so the marks keep their pixel size across screen densities.
 */
private fun drawCardBackground(color: Color, title: String, drawScope: DrawScope) = drawScope.run {
    // 74% white shows up on the tinted card background, and both helpers below draw in this one
    // colour.
    val bright = Color.White.copy(alpha = 0.74f)
    // Draws a filled circle centred on (x, y): its bounding box starts one radius left of and
    // above the centre and is 2 × radius wide and high.
    fun oval(x: Float, y: Float, radius: Float) = drawOval(bright, topLeft = Offset(x - radius, y - radius), size = Size(radius * 2f, radius * 2f))
    // Draws a plus whose arms each span size and cross at (x, y); for size 17 each arm runs 8.5 px
    // either side of the centre, 5 px thick.
    fun plus(x: Float, y: Float, size: Float) { drawLine(bright, Offset(x - size / 2f, y), Offset(x + size / 2f, y), 5f); drawLine(bright, Offset(x, y - size / 2f), Offset(x, y + size / 2f), 5f) }
    // Emergency example on a 300 by 120 px canvas: the small circle sits at (237, 31.2), and the
    // two diagonal lines cross between x 216 and 258 and y 22.8 and 37.2, forming an X.
    when (title) {
        "Emergency" -> { oval(size.width * .79f, size.height * .26f, 6f); drawLine(bright, Offset(size.width * .72f, size.height * .19f), Offset(size.width * .86f, size.height * .31f), 4f); drawLine(bright, Offset(size.width * .86f, size.height * .19f), Offset(size.width * .72f, size.height * .31f), 4f); plus(size.width * .61f, size.height * .36f, 17f); oval(size.width * .92f, size.height * .56f, 5f); drawRoundRect(bright, Offset(size.width * .86f, size.height * .64f), Size(size.width * .13f, 20f), CornerRadius.Zero) }
        "Blood" -> { drawCircle(Color.White.copy(alpha = 0.70f), radius = size.minDimension * 0.48f, center = Offset(size.width * 0.80f, size.height * 0.22f), style = Stroke(18f, cap = StrokeCap.Round)); plus(size.width * .62f, size.height * .32f, 17f); plus(size.width * .79f, size.height * .55f, 25f); oval(size.width * .84f, size.height * .45f, 6f); oval(size.width * .91f, size.height * .67f, 6f) }
        else -> {
            // The fallback mark is centred at 82% across and 48% down, e.g. (246, 57.6) on a 300
            // by 120 px canvas.
            val cx = size.width * 0.82f; val cy = size.height * 0.48f
            // A plus whose horizontal arm spans 26 px and vertical arm 40 px, both 5 px thick.
            drawLine(bright, Offset(cx - 13f, cy), Offset(cx + 13f, cy), 5f); drawLine(bright, Offset(cx, cy - 20f), Offset(cx, cy + 20f), 5f)
            // With the next line, these four strokes frame a 56 by 36 px rectangle around the
            // plus.
            drawLine(bright, Offset(cx - 28f, cy - 18f), Offset(cx + 28f, cy - 18f), 5f); drawLine(bright, Offset(cx - 28f, cy + 18f), Offset(cx + 28f, cy + 18f), 5f)
            drawLine(bright, Offset(cx - 28f, cy - 18f), Offset(cx - 28f, cy + 18f), 5f); drawLine(bright, Offset(cx + 28f, cy - 18f), Offset(cx + 28f, cy + 18f), 5f)
        }
    }
}

/**
 * Supplies the main home artwork to ReferenceArt's default parameter. Because it is a
 * staticCompositionLocalOf, a new value recomposes the whole provided subtree rather than only its
 * readers, which suits a bitmap provided once by HomeDashboard.
 */
val LocalHomeArtwork = staticCompositionLocalOf<ImageBitmap> {
    localHomeArtworkDefault()
}

/**
 * Supplies the design artwork that ServiceArt crops for Emergency, Blood and Transportation in
 * light theme.
 */
val LocalHomeDesignArtwork = staticCompositionLocalOf<ImageBitmap> {
    localHomeDesignArtworkDefault()
}

// HomeDashboard provides both artworks; there is no bitmap to fall back on outside it.
private fun localHomeArtworkDefault(): ImageBitmap = error("LocalHomeArtwork is provided by HomeDashboard")

/**
 * Reading the design artwork outside HomeDashboard ends here: error throws IllegalStateException
 * with this message.
 */
private fun localHomeDesignArtworkDefault(): ImageBitmap = error("LocalHomeDesignArtwork is provided by HomeDashboard")
/**
 * Draws large, faint silhouettes sized from the canvas width, mostly at 4 to 10% alpha so they
 * stay behind the text. Unlike drawCardBackground, stroke widths here are dp values converted with
 * toPx, so they follow screen density.
 */
private fun DrawScope.drawCardDecoration(color: Color, title: String) {
    // Faint category-specific shapes drawn behind a card
    val decorationColor = color.copy(alpha = 0.08f)
    // Titles are matched exactly; any unlisted title gets one soft circle.
    when (title) {
        "Blood" -> {
            // Pulse/Heart wave silhouette
            drawCircle(decorationColor, radius = size.width * 0.35f, center = Offset(size.width * 0.8f, size.height * 0.2f))
            // A second circle 1.5 times larger, on the same centre, at half the alpha, makes a
            // two-step halo; on a 200 px wide card the radii are 70 and 105 px.
            drawCircle(color.copy(alpha = 0.04f), radius = size.width * 0.35f * 1.5f, center = Offset(size.width * 0.8f, size.height * 0.2f))
            
            // A pulse trace: flat at 75% height, up to 50% at 35% width, down to 95% at half
            // width, then back to 75% and flat to the right edge.
            val path = Path().apply {
                moveTo(0f, size.height * 0.75f)
                lineTo(size.width * 0.2f, size.height * 0.75f)
                lineTo(size.width * 0.35f, size.height * 0.5f)
                lineTo(size.width * 0.5f, size.height * 0.95f)
                lineTo(size.width * 0.65f, size.height * 0.75f)
                lineTo(size.width, size.height * 0.75f)
            }
            // Round joins keep the sharp corners of the trace from drawing spiky mitres at 3 dp
            // thickness.
            drawPath(path, decorationColor, style = Stroke(width = 3.dp.toPx(), join = StrokeJoin.Round))
        }
        "Emergency" -> {
            // Medical cross silhouettes
            val cX = size.width * 0.75f
            val cY = size.height * 0.3f
            // On a 200 px wide card each bar is 80 px long and 24 px thick, centred at x 150 and
            // 30% of the height.
            val crossWidth = size.width * 0.12f
            val crossLength = size.width * 0.4f
            
            // Both bars go into one Path drawn in a single call, so the overlapping centre is
            // filled once and does not look darker.
            val crossPath = Path().apply {
                addRoundRect(RoundRect(cX - crossLength/2, cY - crossWidth/2, cX + crossLength/2, cY + crossWidth/2, CornerRadius(12f, 12f)))
                addRoundRect(RoundRect(cX - crossWidth/2, cY - crossLength/2, cX + crossWidth/2, cY + crossLength/2, CornerRadius(12f, 12f)))
            }
            drawPath(crossPath, decorationColor)
            // Centred on the bottom-left corner, so only a quarter of this circle lands on the
            // card.
            drawCircle(decorationColor, radius = size.width * 0.4f, center = Offset(0f, size.height))
        }
        "Transportation" -> {
            // Route / Navigation roadmap silhouette
            val path = Path().apply {
                // The curve starts 40% across and 80% down and ends 85% across and 30% down, the
                // same point as the two circles below.
                moveTo(size.width * 0.4f, size.height * 0.8f)
                quadraticBezierTo(size.width * 0.6f, size.height * 0.9f, size.width * 0.85f, size.height * 0.3f)
            }
            // Dashes are 15 px drawn and 15 px skipped from phase 0; the 4 dp width scales with
            // density, but the dash lengths do not.
            drawPath(path, color.copy(alpha = 0.1f), style = Stroke(width = 4.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(15f, 15f), 0f)))
            // The 20 dp filled dot and the fainter 35 dp disc share the route's end point.
            drawCircle(decorationColor, radius = 20.dp.toPx(), center = Offset(size.width * 0.85f, size.height * 0.3f))
            drawCircle(color.copy(alpha = 0.05f), radius = 35.dp.toPx(), center = Offset(size.width * 0.85f, size.height * 0.3f))
        }
        "Charity & Rescue" -> {
            // Corner circles with a small plus sign
            drawCircle(decorationColor, radius = size.width * 0.6f, center = Offset(size.width, size.height))
            // The ring is a 2 dp stroke at 0.8 × width from the bottom-right corner, outside the
            // filled circle of radius 0.6 × width.
            drawCircle(color.copy(alpha = 0.04f), radius = size.width * 0.8f, center = Offset(size.width, size.height), style = Stroke(width = 2.dp.toPx()))
            // The plus sits 20% across and 80% down, and its two bars are 30 by 8 px and 8 by 30
            // px in raw pixels.
            val hX = size.width * 0.2f
            val hY = size.height * 0.8f
            val handPath = Path().apply {
                addRect(Rect(hX - 15f, hY - 4f, hX + 15f, hY + 4f))
                addRect(Rect(hX - 4f, hY - 15f, hX + 4f, hY + 15f))
            }
            drawPath(handPath, decorationColor)
        }
        else -> {
            // One circle with half the card width as radius, centred 80% across and 80% down.
            drawCircle(decorationColor, radius = size.width * 0.5f, center = Offset(size.width * 0.8f, size.height * 0.8f))
        }
    }
}

/**
 * Entry point of the home screen. It loads both artworks and provides them to everything below,
 * then emits the dashboard rows and a full-width "My requests" button into the caller's layout. No
 * Column is added here, so the caller decides how these pieces stack.
 */
@Composable
fun HomeDashboard(
    name: String,
    location: String,
    draftCount: Int,
    onLocationClick: () -> Unit,
    navigate: (String) -> Unit
) {
    // The bitmaps are decoded from resources here and must be provided before any ReferenceArt or
    // ServiceArt below reads them.
    val homeArtwork = ImageBitmap.imageResource(R.drawable.home_reference)
    val homeDesignArtwork = ImageBitmap.imageResource(R.drawable.home_design_reference)

    // Inside this block both artwork locals resolve to these bitmaps; outside it they throw.
    CompositionLocalProvider(
        LocalHomeArtwork provides homeArtwork,
        LocalHomeDesignArtwork provides homeDesignArtwork
    ) {
        // Arguments are passed by name because HomeDashboardContent declares navigate first.
        HomeDashboardContent(
            name = name,
            location = location,
            onLocationClick = onLocationClick,
            navigate = navigate
        )
        // The member's saved drafts and requests, with the number of drafts waiting.
        TextButton({ navigate("My requests") }, Modifier.fillMaxWidth().testTag("home-my-requests")) {
            // The count appears only for a positive number: draftCount 3 shows "My requests (3)",
            // while 0 shows the label alone.
            UiText("My requests"); if (draftCount > 0) Text(" ($draftCount)")
        }
    }
}

// Home screen body: header, location and search row, suggestions, greeting,
// service cards and the coming-soon section.
@Composable
private fun HomeDashboardContent(
    navigate: (String) -> Unit,
    name: String,
    location: String,
    onLocationClick: () -> Unit
) {
    // The language code, translation map, language setter and bar setter all come from composition
    // locals provided above this screen.
    val language = LocalLanguage.current
    val strings = LocalTranslations.current
    val setLanguage = LocalSetLanguage.current
    val setLanguageBarVisible = LocalSetLanguageBarVisible.current
    // rememberSaveable keeps the menu's open state, and below the search text, across
    // configuration changes such as rotation.
    var languageMenu by rememberSaveable { mutableStateOf(false) }
    // Hides the shared language bar while this screen is composed. The effect is keyed on the
    // setter, so a new setter first triggers onDispose, showing the bar, and then hides it again
    // through the new setter.
    DisposableEffect(setLanguageBarVisible) {
        setLanguageBarVisible(false)
        // Runs when the screen leaves composition, so the screens after it get the bar back.
        onDispose { setLanguageBarVisible(true) }
    }
    // The query starts empty, so suggestions are hidden at first.
    var search by rememberSaveable { mutableStateOf("") }
    val blood = Color(0xFFD51E29)
    val emergency = Color(0xFF007D63)
    // purple colours the Hospital & Clinic card and the coming-soon grid; dark theme gets a
    // lighter shade.
    val purple = when {
        LocalDarkTheme.current -> {
            Color(0xFFC5B6FF)
        }
        else -> {
            Color(0xFF5540B5)
        }
    }
    val blue = Color(0xFF1678C9)
    // Header row, 58 dp tall: the logo takes the spare width on the left, followed by language,
    // search, accessibility, contact card, notification, profile and account buttons.
    Row(modifier = Modifier.fillMaxWidth().height(58.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // graphicsLayer scales the drawing by 1.1 from the middle of the left edge without
            // changing the measured size, so the logo grows rightwards and vertically while the
            // buttons keep their positions.
            if(LocalDarkTheme.current) Row(Modifier.weight(1f).fillMaxHeight().graphicsLayer(
                scaleX = 1.1f,
                scaleY = 1.1f,
                transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0f,0.5f)
            ), verticalAlignment = Alignment.CenterVertically) {
                // requiredSize keeps the symbol at 55.5 dp even when the row offers less space.
                Image(painterResource(R.drawable.launcher_symbol), "OneHealth", Modifier.requiredSize(55.5.dp), contentScale = ContentScale.Fit)
                Spacer(Modifier.width(6.16.dp))
                Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
                UiText("OneHealth", fontWeight = FontWeight.Bold, fontSize = 16.94.sp, color = MaterialTheme.colorScheme.onSurface, softWrap = false)
                UiText("All Your Health, One App", fontSize = 7.32.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false)
            }} else {
                // Light theme uses one logo image, also scaled 1.1 from its left edge;
                // requiredHeight 64.68 dp exceeds the 58 dp row, so the image is centred and
                // overflows the row evenly at top and bottom.
                Image(painterResource(R.drawable.onehealth_logo), "OneHealth", Modifier.weight(1f).requiredHeight(64.68.dp).graphicsLayer(
                    scaleX = 1.1f,
                    scaleY = 1.1f,
                    transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0f,0.5f)
                ), contentScale = ContentScale.Fit, alignment = Alignment.CenterStart)
            }
            // The Box anchors the dropdown to the language button, so the menu opens at it.
            Box(contentAlignment = Alignment.TopStart) {
                // The button shows the current language code as text, and each tap toggles the
                // menu open or closed.
                FilledTonalIconButton(onClick = {languageMenu = !languageMenu}, Modifier.size(29.26.dp), colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = Brand.teal.copy(.08f), contentColor = Brand.ink)) { Text(language) }
                DropdownMenu(expanded = languageMenu, onDismissRequest = { languageMenu = false }, modifier = Modifier.width(132.dp)) {
                    // Choosing a code hands it to the setter from LocalSetLanguage and then closes
                    // the menu.
                    listOf("en", "my").forEach { code -> DropdownMenuItem(text = { Text(code) }, onClick = { setLanguage(code); languageMenu = false }) }
                }
            }
            Spacer(Modifier.width(3.dp))
            // Opens the "search" route; this is separate from the inline field below, which
            // filters in place.
            FilledTonalIconButton(onClick = { navigate("search") }, modifier = Modifier.size(29.26.dp), colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = Brand.teal.copy(.08f), contentColor = Brand.ink)) { Icon(Icons.Outlined.Search, "Search") }
            Spacer(Modifier.width(3.dp))
            // The accessibility and contact card buttons are the composables defined near the end
            // of this file, each navigating to its own route.
            AccessibilityAction(language, navigate)
            ContactCardAction(navigate)
            // The header uses the route "notifications" here, while NotificationAction, defined
            // later, navigates to "Updates".
            IconButton({ navigate("notifications") }, Modifier.size(29.26.dp)) { Icon(Icons.Outlined.Notifications, null) }
            OutlinedIconButton({ navigate("profile") }, Modifier.size(25.41.dp), shape = RoundedCornerShape(6.93.dp)) { Icon(Icons.Outlined.Person, null) }
            Spacer(Modifier.width(6.16.dp))
            // The account button shows the name text inside a 27.72 dp button and opens "account".
            FilledTonalIconButton({ navigate("account") }, Modifier.size(27.72.dp), colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = Color(0xFFEDEDED))) {  Text(name) }
            UiIcon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(13.86.dp), Brand.ink)
    }
    // Second row: the location chip and the inline search field, weighted 0.85 to 1.15, so the
    // field gets 1.15 / 2.0 = 57.5% of the width left after the 7.7 dp gap.
    Row(Modifier.padding(top = 2.8.dp, bottom = 2.dp), horizontalArrangement = Arrangement.spacedBy(7.7.dp), verticalAlignment = Alignment.CenterVertically) {
        // The whole chip is clickable and hands control to onLocationClick; the caller decides
        // what picking a location means.
        Surface(onClick = onLocationClick, modifier = Modifier.weight(.85f).height(32.34.dp).testTag("home-current-location"), shape = RoundedCornerShape(9.24.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, Color(0xFFEDEFF1)), shadowElevation = 2.dp) {
            // The location is used as a key into the translation map and shown unchanged when
            // there is no entry.
            Text(strings[location] ?: location, Modifier.padding(horizontal = 8.dp), fontSize = 9.24.sp, maxLines = 1)
        }
        // Every keystroke goes into search, which drives the suggestion list below in the same
        // composition.
        BasicTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.weight(1.15f).height(32.34.dp),
            textStyle = LocalTextStyle.current.copy(color = Brand.ink, fontSize = 9.24.sp),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(Modifier.fillMaxSize().padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn under the text only while the query is empty.
                    if (search.isEmpty()) Text("Search", fontSize = 9.24.sp)
                    innerTextField()
                }
            }
        )
    }
    // True when the label or its translation contains the typed query.
    fun matches(label: String): Boolean {
        // The query is trimmed first, so "  blo " matches "Blood". This runs only while search is
        // not blank, so the needle is never empty here.
        val needle = search.trim()
        // Falls back to the label itself when the map has no translation, so an untranslated label
        // is checked twice with the same text.
        val translated = strings[label] ?: label
        return label.contains(needle, ignoreCase = true) || translated.contains(needle, ignoreCase = true)
    }
    // Suggestions appear only for a non-blank query; whitespace alone shows nothing.
    if (search.isNotBlank()) {
        // At most six of eight fixed labels, in list order. The query "o" already matches Blood,
        // Transportation, Hospital & Clinic, Laboratory, Pharmacy / Medical Shop and Profile in
        // English. If translations add more matches, take(6) drops the later labels.
        val suggestions = listOf("Blood", "Emergency", "Transportation", "Charity & Rescue", "Hospital & Clinic", "Laboratory", "Pharmacy / Medical Shop", "Profile").filter { matches(it) }.take(6)
        // Tapping a suggestion navigates with the English label and clears the query, which hides
        // this list on the next composition.
        Surface(Modifier.testTag("search-suggestions"), shape = RoundedCornerShape(9.24.dp), border = BorderStroke(1.dp, Color(0xFFE4EBED))) { Column { suggestions.forEach { label -> TextButton({ navigate(label); search = "" }, Modifier.fillMaxWidth(), contentPadding = PaddingValues(8.dp), colors = ButtonDefaults.textButtonColors(contentColor = Brand.ink)) { Text(label, Modifier.fillMaxWidth(), fontWeight = FontWeight.SemiBold) } } } }
    }
    // Plain remember, not rememberSaveable, so both values reset on configuration change; they
    // change only through the two callbacks passed to GreetingWave.
    var bannerVisible by remember { mutableStateOf(true) }
    var banner by remember { mutableStateOf<ScheduledRegionalBanner?>(null) }
    // aspectRatio 3 / 1.125 makes the banner 0.375 of its width tall, e.g. 135 dp on a 360 dp wide
    // screen.
    Box(Modifier.fillMaxWidth().aspectRatio(3f/1.125f).testTag("home-greeting"), contentAlignment = Alignment.TopStart) {
        // GreetingWave fills the box behind the caption, and its callbacks set bannerVisible and
        // banner, which decide what the caption shows.
        GreetingWave(Modifier.matchParentSize(), { bannerVisible = it }, { banner = it })
        // A null banner gives an empty title and description, and the caption skips blank strings.
        RegionalBannerCaption(name, bannerVisible, banner?.title.orEmpty(), banner?.description.orEmpty())
    }
    // Six primary services in display order. Titles double as route names and as keys for
    // per-title art and styling elsewhere in this file, so renaming one changes several lookups.
    val primary = listOf(
        HomeService("Blood", "Find, request or donate blood", "Go to Blood", blood, Color(0xFFFDF0F1), listOf(106,594,155,146)),
        HomeService("Emergency", "Reach trusted emergency help", "Request Help", emergency, Color(0xFFECF7F1), listOf(341,605,183,132)),
        HomeService("Charity & Rescue", "Find nearby help and track requests", "Request help", Color(0xFFD84315), Color(0xFFFFF4E8), emptyList()),
        HomeService("Hospital & Clinic", "Appointments, nearby care and clinics", "Open service", purple, Color(0xFFF2EFFB), listOf(583,600,184,140)),
        HomeService("Laboratory", "Tests, packages and lab results", "Open laboratory", Color(0xFF0A9C84), Color(0xFFEAF8F5), listOf(464,1090,44,69)),
        HomeService("Pharmacy / Medical Shop", "Find nearby pharmacies and medical shops", "Find pharmacy", Color(0xFFE16A08), Color(0xFFFFF6E9), listOf(263,1098,56,62))
    )
    // A horizontally scrolling strip of 126.28 dp cards. IntrinsicSize.Min together with
    // fillMaxHeight gives every card the height of the tallest one. Both the card and its arrow
    // navigate to the service title.
    if (primary.isNotEmpty()) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(7.7.dp), verticalAlignment = Alignment.Top) { primary.forEach { service -> Surface({ navigate(service.title) }, modifier = Modifier.width(126.28.dp).fillMaxHeight().testTag("home-service-${service.title}"), shape = RoundedCornerShape(12.32.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 3.dp, border = BorderStroke(1.dp, service.color.copy(alpha = .20f))) { Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text(service.title, color = service.color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); TextButton({ navigate(service.title) }, contentPadding = PaddingValues(0.dp)) { Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(14.dp), tint = service.color) } } } } }
    // Transportation is not in primary; it gets its own full-width row but keeps the same kind of
    // test tag as the other service cards.
    Surface({ navigate("Transportation") }, modifier = Modifier.fillMaxWidth().testTag("home-service-Transportation"), shape = RoundedCornerShape(12.32.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 3.dp, border = BorderStroke(1.dp, blue.copy(alpha = .20f))) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Transportation", Modifier.weight(1f), color = blue, fontWeight = FontWeight.SemiBold)
            IconButton({ navigate("Transportation") }) { Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, tint = blue) }
        }
    }
    // Eleven coming-soon entries as Triples; the grid below takes the label from each one and
    // tints every card with purple.
    val secondary = listOf(Triple("Doctor consultation", Color(0xFF8059CE), listOf(83,1092,49,67)), Triple("Pharmacy", Color(0xFFCF6946),listOf(263,1098,56,62)), Triple("Health checkup", Color(0xFFBB8935),listOf(645,1093,45,66)), Triple("Health records", Color(0xFFC95386),listOf(80,1238,43,56)), Triple("Home care", Color(0xFF37986A),listOf(270,1235,55,61)), Triple("Insurance", Color(0xFF397ECD),listOf(457,1234,59,64)), Triple("Organ donation", Color(0xFFC95672),listOf(643,1238,49,57)), Triple("Mental health", Color(0xFF439AC0),listOf(79,1372,55,62)), Triple("Diet & nutrition", Color(0xFF439E55),listOf(270,1374,51,62)), Triple("Fitness", Color(0xFF39908E),listOf(450,1385,61,43)), Triple("Maternal care", Color(0xFFBC578C),listOf(644,1369,44,69)))
    // chunked(2) makes rows of two. With 11 entries that gives five full rows and a last row of
    // one, where repeat(2 - 1) adds one weighted Spacer so the lone card keeps half the width.
    // Every card opens "services", while See All opens "all".
    if (secondary.isNotEmpty()) { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { UiText("Coming Soon Services", Modifier.weight(1f), color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold); TextButton({ navigate("all") }, contentPadding = PaddingValues(0.dp)) { Text("See All", fontSize = 12.sp, color = blue, fontWeight = FontWeight.SemiBold); Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, Modifier.size(14.dp), tint = blue) } }; secondary.chunked(2).forEach { pairRow -> Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) { pairRow.forEach { (item) ->Surface({ navigate("services") }, Modifier.weight(1f).fillMaxHeight(), shape = RoundedCornerShape(10.dp), color = purple.copy(alpha = .09f)) { Column(Modifier.padding(11.dp), Arrangement.Top, Alignment.Start) { Text(item, fontSize = 10.0.sp, color = purple, fontWeight = FontWeight.SemiBold) } } }; repeat(2-pairRow.size){Spacer(Modifier.weight(1f))} } } }
    // 11.sp × 1.1 gives 12.1 sp for the notice text.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp), color = MaterialTheme.colorScheme.primaryContainer) { Text("Demo data only. Connect verified hospital, lab and fundraising APIs before launch.", Modifier.padding(12.dp), fontSize = 11.sp * 1.1f, color = MaterialTheme.colorScheme.onPrimaryContainer) }
}

// Decoration of the search field: search icon, placeholder while the query is empty,
// the text field itself, and a clear button while a query is entered.
@Composable
private fun SearchFieldInnerContent(
    queryDelegate: MutableState<String>,
    innerTextField: @Composable () -> Unit
) {
    // The search icon and the optional clear button keep their fixed sizes, and the middle Box
    // takes the rest through weight(1f).
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 7.7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.62.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The leading icon is decorative and has no content description.
        UiIcon(Icons.Outlined.Search, null, Modifier.size(12.32.dp), Brand.muted)
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterStart
        ) {
            // Reading the state's value during composition subscribes to it, so the placeholder
            // and the clear button update as the text changes.
            if (queryText(queryDelegate).isEmpty()) {
                UiText(
                    text = "Search services...",
                    color = Brand.muted,
                    fontSize = 9.24.sp
                )
            }
            // innerTextField is called once in every state, as BasicTextField requires from its
            // decorationBox.
            innerTextField()
        }
        if (queryText(queryDelegate).isNotEmpty()) {
            // Clearing sets the shared state to "", which removes this button and brings the
            // placeholder back on the next composition.
            IconButton(
                onClick = { clearSearchQuery(queryDelegate) },
                modifier = Modifier.size(18.48.dp),
                content = { UiIcon(Icons.Outlined.Close, null, Modifier.size(11.dp), Brand.muted) }
            )
        }
    }
}

/**
 * Empties the query through setQueryText, the writer that onQueryChange also uses.
 */
private fun clearSearchQuery(queryDelegate: MutableState<String>) {
    setQueryText(queryDelegate, "")
}

/**
 * Returns the current query; composables that call this during composition recompose when the
 * query changes.
 */
private fun queryText(queryDelegate: MutableState<String>): String = queryDelegate.value

private fun setQueryText(queryDelegate: MutableState<String>, value: String) {
    queryDelegate.value = value
}

/**
 * Lists search suggestions in a column capped at 215.6 dp that scrolls beyond that height. The
 * query state is shared with the caller, and tapping a row clears it before navigating.
 */
@Composable
fun SuggestionList(
    suggestions: List<String>,
    query: MutableState<String>,
    navigate: (String) -> Unit
) {
    // Normal vertical layout with a max height so the suggestion list
    // cannot grow too tall; longer lists scroll.
    Column(
        modifier = Modifier
            .heightIn(max = 215.6.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // An empty list shows one hint line instead of rows.
        if (suggestions.isEmpty()) {
            UiText("No matching services. Try another search.", Modifier.padding(9.24.dp))
        }
        // Each row is tappable across its full width; the query is emptied first, and then
        // navigate receives the suggestion string unchanged as the route.
        suggestions.forEach { suggestion ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { query.value = ""; navigate(suggestion) }
                    .padding(9.24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                UiIcon(Icons.Outlined.Search, null, Modifier.size(15.4.dp), Brand.teal)
                Column(modifier = Modifier.weight(1f).padding(horizontal = 7.7.dp)) {
                    UiText(suggestion, fontSize = 10.78.sp)
                    // Only the exact label "Laboratory" gets a different subtitle; every other
                    // suggestion shares one.
                    UiText(
                        if (suggestion == "Laboratory") "Lab services" else "OneHealth services",
                        color = Brand.muted,
                        fontSize = 10.78.sp,
                        lineHeight = 16.94.sp
                    )
                }
                UiIcon(Icons.Outlined.ChevronRight, null)
            }
        }
    }
}

// The regional greeting and the top banner share these small state
// helpers so their reads and writes stay in one place.
private fun isRegionalGreetingShown(state: MutableState<Boolean>): Boolean = state.value
/**
 * Stores the greeting flag; onRegionalGreetingToggled writes through this.
 */
private fun setRegionalGreetingShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Returns the banner held in the state, or null when none is set.
 */
private fun currentBannerCaption(state: MutableState<ScheduledRegionalBanner?>): ScheduledRegionalBanner? =
    state.value
/**
 * Stores a banner, or null to clear it; onBannerChanged writes through this.
 */
private fun setCurrentBannerCaption(
    state: MutableState<ScheduledRegionalBanner?>,
    caption: ScheduledRegionalBanner?
) {
    state.value = caption
}

/** Updates whether the regional greeting is shown. */
fun onRegionalGreetingToggled(showRegionalGreeting: MutableState<Boolean>, enabled: Boolean) {
    setRegionalGreetingShown(showRegionalGreeting, enabled)
}

/** Updates the banner currently on screen. */
fun onBannerChanged(
    currentBannerCaption: MutableState<ScheduledRegionalBanner?>,
    caption: ScheduledRegionalBanner?
) {
    setCurrentBannerCaption(currentBannerCaption, caption)
}

// A service card on the home dashboard: tinted background, decoration, title, detail,
// service art (or the rescue logo in light theme) and the action button.
@Composable
private fun HomeDashboardPanel(
    service: HomeService,
    navigate: (HomeService) -> Unit
) {
    // Read once and reused for the tint strength, the title colour and the choice of logo on the
    // Charity card.
    val dark = LocalDarkTheme.current
    // The gradient runs from the service colour, at 22% alpha in dark theme and 10% in light
    // theme, to the surface colour, across the card's diagonal.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(service.color.copy(alpha = if (dark) 0.22f else 0.10f), MaterialTheme.colorScheme.surface))),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first inside the Box, so the marks sit behind the text column.
        CardBackgroundDecoration(service.title, service.color)
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 7.7.dp, top = 7.7.dp, end = 7.7.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Two long titles get smaller fixed sizes of 9.24 and 8.09 sp; every other title uses
            // 15.4 sp.
            UiText(
                service.title,
                color = if (dark) MaterialTheme.colorScheme.onSurface else service.color,
                fontSize = when (service.title) {
                    "Hospital & Clinic" -> 9.24.sp
                    "Pharmacy / Medical Shop" -> 8.09.sp
                    else -> 15.4.sp
                },
                fontWeight = FontWeight.Bold,
                lineHeight = 19.25.sp
            )
            UiText(service.detail, color = Brand.muted, fontSize = 9.24.sp, lineHeight = 13.09.sp)
            // The weighted Spacer pushes the art and the action to the bottom of the card,
            // whatever the text height.
            Spacer(Modifier.weight(1f))
            // This inner column keeps the art and the action 3.5 dp apart, while the spacer above
            // moves them as one block.
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(3.5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // In light theme the Charity card shows a logo drawable instead of ServiceArt,
                // whose light-theme fallback reads four entries from service.art.
                if (service.title == "Charity & Rescue" && !dark) {
                    // The logo uses the same height, offset and test tag pattern as ServiceArt, so
                    // layout and tests treat both branches alike.
                    Image(
                        painter = painterResource(R.drawable.myanmar_rescue_logo),
                        contentDescription = "Myanmar Rescue Organization",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp)
                            .offset(y = (-6.4).dp)
                            .testTag("home-art-" + service.title),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // The art box is 64 dp tall and lifted 6.4 dp; offset moves only the drawing,
                    // so the layout still reserves the full 64 dp below the text.
                    ServiceArt(
                        service.title,
                        service.color,
                        service.art,
                        Modifier
                            .fillMaxWidth()
                            .height(64.dp)
                            .offset(y = (-6.4).dp)
                            .testTag("home-art-" + service.title)
                    )
                }
                // Keyed on navigate and service, so HomeAction receives the same lambda instance
                // across recompositions until either key changes.
                val action = remember(navigate, service) {
                    { navigate(service) }
                }
                // The Charity action uses a darker fixed colour, while every other action reuses
                // service.color.
                HomeAction(
                    service.action,
                    if (service.title == "Charity & Rescue") Color(0xFFAD4900) else service.color,
                    Modifier.height(36.dp).testTag("home-action-" + service.title),
                    action
                )
            }
        }
    }
}

/**
 * Routes a service by its title, the same string the cards pass to navigate.
 */
private fun openService(navigate: (String) -> Unit, service: HomeService) = navigate(service.title)

// Transportation card: tinted gradient background, text column on the left, service art on the right.
@Composable
private fun TransportationCard(blue: Color, navigate: (String) -> Unit) {
    // Full-width Transportation card with a gradient from 16% of the blue to the surface colour;
    // drawCardBackground has no case for "Transportation", so the framed plus is drawn.
    Box(
        Modifier.fillMaxWidth().background(
            Brush.linearGradient(listOf(blue.copy(alpha = 0.16f), MaterialTheme.colorScheme.surface))
        )
    ) {
        // The decoration is drawn first, so the text and art draw over it.
        CardBackgroundDecoration("Transportation", blue)
        // heightIn min 101.64 dp lets the row grow with larger text instead of holding a fixed
        // height.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 101.64.dp).padding(7.7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.85.dp)) {
                TransportationText(blue, navigate)
            }
            // Weights 1 and 1.2 give the art 1.2 / 2.2, about 55%, of the row width. ServiceArt
            // reads no art list for this title: light theme uses a fixed design-artwork region,
            // and dark theme draws an icon.
            ServiceArt(
                "Transportation",
                blue,
                listOf(437, 839, 350, 148),
                Modifier.weight(1.2f).height(86.24.dp).offset(y = (-2.624).dp)
            )
        }
    }
}

/**
 * The ColumnScope receiver lets these texts and the action stack in the caller's column with its
 * 3.85 dp spacing.
 */
@Composable
private fun ColumnScope.TransportationText(blue: Color, navigate: (String) -> Unit) {
    // In dark theme the title uses onSurface instead of the blue.
    val titleColor = if (LocalDarkTheme.current) MaterialTheme.colorScheme.onSurface else blue
    UiText("Transportation", color = titleColor, fontSize = 15.4.sp, fontWeight = FontWeight.Bold, lineHeight = 18.48.sp)
    UiText("Medical transportation and ambulance", fontSize = 9.24.sp, lineHeight = 13.09.sp)
    // Keyed on navigate, so the action lambda is recreated only when navigate changes.
    val openTransportation = remember(navigate) {
        { navigate("Transportation") }
    }
    // widthIn caps the button at 106.26 dp even though HomeAction adds fillMaxWidth after this
    // modifier; the 6 dp offset lowers the button visually without changing layout.
    HomeAction("Plan trip", blue, Modifier.widthIn(max = 106.26.dp).offset(y = 6.dp), openTransportation)
}

/**
 * Navigates with the same "Transportation" route the card action uses.
 */
private fun openTransportation(navigate: (String) -> Unit) = navigate("Transportation")

/**
 * The RowScope receiver places the "See All" label and chevron straight into the caller's row;
 * neither one is clickable here.
 */
@Composable
private fun RowScope.HomeSectionHeaderOptionalAction(blue: Color) {
    UiText("See All", color = blue, fontSize = 10.sp)
    UiIcon(Icons.Outlined.ChevronRight, null, Modifier.size(15.dp), blue)
}

/**
 * Sends the "All services" route, while the coming-soon header above sends "all".
 */
private fun openAllServices(navigate: (String) -> Unit) = navigate("All services")

// Stat card with a locked "Coming soon" footer; ReferenceArt is declared elsewhere in this file.
@Composable
private fun HomeStatCard(
    label: String,
    color: Color,
    art: List<Int>,
    purple: Color,
) {
    // Art with its label, a spacer, then the locked footer, 6 dp apart.
    Column(
        modifier = Modifier.padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Crops from LocalHomeArtwork into a 23 by 31 dp box, so this card needs
            // HomeDashboard's provider above it.
            ReferenceArt(art, Modifier.width(23.dp).height(31.dp))
            UiText(
                label,
                Modifier.weight(1f).padding(start = 8.dp),
                color = purple,
                fontSize = 16.sp,
            )
        }
        // The weighted Spacer pushes the footer to the bottom when the card is given a bounded
        // height.
        Spacer(Modifier.weight(1f))
        // The footer tint is the card colour at 9% alpha, with the lock and text in full colour.
        Surface(shape = RoundedCornerShape(7.dp), color = color.copy(alpha = 0.09f)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 3.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                UiIcon(Icons.Outlined.Lock, null, Modifier.size(9.dp), color)
                UiText(
                    "Coming soon",
                    Modifier.padding(start = 2.dp),
                    color = color,
                    fontSize = 7.sp,
                    lineHeight = 10.sp,
                )
            }
        }
    }
}

/**
 * Coloured, clickable button used for the service card actions. The caller's modifier is applied
 * before fillMaxWidth, so a width cap such as widthIn from the caller still limits it, and the
 * height is at least 26.18 dp.
 */
@Composable
private fun HomeAction(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    action: () -> Unit,
) {
    // onClick makes the whole Surface the touch target, and the content is drawn on the button
    // colour.
    Surface(
        onClick = action,
        modifier = modifier.fillMaxWidth().heightIn(min = 26.18f.dp),
        shape = RoundedCornerShape(6.93f.dp),
        color = color,
    ) {
        // The colour is passed on so the chevron inside matches the button background.
        HomeActionContent(label = label, color = color)
    }
}

// Row content of a home action: the label followed by a white circle holding a chevron.
@Composable
private fun HomeActionContent(label: String, color: Color) {
    Row(
        Modifier.padding(horizontal = 4.62.dp, vertical = 2.8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the spare width and pins the circle to the right end.
        UiText(
            label,
            Modifier.weight(1f),
            color = Color.White,
            fontSize = 8.47.sp,
            lineHeight = 11.55.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // A 15.4 dp white circle whose chevron is tinted with the button colour, so the chevron
        // reads as cut out of the button.
        Box(
            Modifier
                .size(15.4.dp)
                .background(Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            UiIcon(Icons.Outlined.ChevronRight, null, Modifier.size(10.78.dp), tint = color)
        }
    }
}

@Preview
@Composable
fun HomeDashboardPreview() {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Brand.teal,
            secondary = Brand.blue,
            background = Brand.background,
            surface = Color.White,
        )
    ) {}
}

// Regional banner caption: a greeting line built from the user's name when a
// greeting is shown, otherwise an optional title and description.
@Composable
fun RegionalBannerCaption(
    name: String,
    showGreeting: Boolean,
    title: String,
    description: String
) {
    // Chooses between two layouts: a greeting with the name, or the banner's title and
    // description.
    if (showGreeting) {
                // Split the name at 8 chars per line (max 2 lines, the second
                // shortened with an ellipsis) and follow it with a wave emoji.
                val displayName = name.trim().ifBlank { "there" }
                // A name of up to 8 characters stays on one line. ABCDEFGHIJKLMNOPQRST becomes
                // ABCDEFGH, and its 12-character tail exceeds 8, so IJKLMNO… goes on the second
                // line. A blank name becomes "there".
                val nameLines = if (displayName.length > 8) {
                    listOf(
                        displayName.take(8),
                        displayName.drop(8).let { tail ->
                            if (tail.length > 8) "${tail.take(7)}…" else tail
                        }
                    ).joinToString("\n")
                } else displayName
                // The trimmed length picks the size: 10 or fewer gives 14 sp, 11 to 18 gives 13.5,
                // 19 to 28 gives 13, and longer names get 12.5, so the 20-character example gets
                // 13 sp.
                val nameFontSize = when {
                    displayName.length <= 10 -> 14.sp
                    displayName.length <= 18 -> 13.5.sp
                    displayName.length <= 28 -> 13.sp
                    else -> 12.5.sp
                }
                // Left-aligned with a small gutter, limited to 30% of the banner width.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.30f)
                        .padding(start = 8.dp, top = 3.dp, end = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // "Hello," is limited to one line, while the name below may use two.
                    UiText(
                        "Hello,",
                        color = Brand.ink,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                    // The wave emoji follows the last name line; maxLines 2 with Ellipsis trims
                    // anything that still runs past two lines.
                    Text(
                        text = "$nameLines 👋",
                        color = Brand.ink,
                        fontSize = AppTextScale.standard(nameFontSize),
                        fontWeight = FontWeight.Bold,
                        // Explicit line height, without platform font padding.
                        lineHeight = AppTextScale.standard(nameFontSize) * 1.22f,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = LocalTextStyle.current.copy(
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            } else {
                // Full width with 12 dp side padding; with both strings blank this Column is
                // empty.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 1.dp, end = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(5.39.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title is capped at 2 lines and the description at 3, and both carry test
                    // tags for UI tests.
                    if (title.isNotBlank()) {
                        UiText(
                            title,
                            modifier = Modifier.testTag("regional-banner-title"),
                            color = Brand.ink,
                            fontSize = 17.71.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2
                        )
                    }
                    if (description.isNotBlank()) {
                        UiText(
                            description,
                            modifier = Modifier.testTag("regional-banner-description"),
                            color = Brand.ink,
                            fontSize = 12.sp,
                            maxLines = 3
                        )
                    }
                }
            }
}

// Excerpt of the home dashboard: the language picker, its search and
// menu items, and the accessibility, updates, contact card and profile
// entries with their icons and labels.

// The dashboard has its own language menu, so the shared language bar is
// hidden while it is shown.
@Composable
private fun HideLanguageBar(setLanguageBarVisible: (Boolean) -> Unit) {
    // Keyed on Unit, so the bar is hidden once on entry and shown again only when this leaves
    // composition, even if the setter changes meanwhile.
    DisposableEffect(Unit) {
        setLanguageBarVisible(false)
        onDispose { setLanguageBarVisible(true) }
    }
}

/**
 * Plain remember, so the query survives recomposition but not a configuration change.
 */
@Composable
private fun rememberSearchQuery(): MutableState<String> = remember { mutableStateOf("") }

// A label matches when the query occurs in it or in its translation, ignoring case.
private fun matches(
    label: String,
    query: String,
    language: String,
    dictionary: Map<String, String>
): Boolean =
    label.contains(query, ignoreCase = true) ||
        translateText(label, language, dictionary).contains(query, ignoreCase = true)

/**
 * Icon button with a dropdown of the two languages. The current language is shown bold and teal,
 * with a check mark and a tinted background. Choosing any entry, even the current one, calls
 * setLanguage and closes the menu.
 */
@Composable
private fun LanguageMenuButton(
    language: String,
    setLanguage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Plain remember, so the menu is closed again after a configuration change.
    var languageMenuExpanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        // A tap only opens the menu; it closes through an item or a dismiss outside it.
        IconButton(onClick = { languageMenuExpanded = true }) {
            // The content description switches to its localized text when the language is "my".
            UiIcon(
                imageVector = Icons.Outlined.Language,
                contentDescription = if (language == "my") "ဘာသာစကား" else "Language",
                modifier = Modifier.size(20.dp),
                tint = Brand.ink
            )
        }

        // The menu anchors to the Box that holds the icon button.
        DropdownMenu(
            expanded = languageMenuExpanded,
            onDismissRequest = { languageMenuExpanded = false }
        ) {
            // Each pair is a language code and the label shown for it; setLanguage receives the
            // code.
            listOf("en" to "English", "my" to "မြန်မာ").forEach { (code, label) ->
                DropdownMenuItem(
                    text = {
                        UiText(
                            text = label,
                            fontSize = 11.5.sp,
                            fontWeight = if (language == code) FontWeight.Bold else FontWeight.Normal,
                            color = if (language == code) Brand.teal else Brand.ink
                        )
                    },
                    onClick = {
                        setLanguage(code)
                        languageMenuExpanded = false
                    },
                    trailingIcon = {
                        if (language == code) {
                            UiIcon(
                                imageVector = Icons.Outlined.Check,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = Brand.teal
                            )
                        }
                    },
                    modifier = Modifier.background(
                        if (language == code) Brand.teal.copy(alpha = 0.09f) else Color.Transparent,
                        RoundedCornerShape(8.dp)
                    )
                )
            }
        }
    }
}

/**
 * Icon button for the "Accessibility" route, with a content description that follows the language
 * code.
 */
@Composable
private fun AccessibilityAction(
    language: String,
    navigate: (String) -> Unit
) {
    IconButton(onClick = { navigate("Accessibility") }) {
        UiIcon(
            imageVector = Icons.Outlined.Visibility,
            contentDescription = if (language == "my") "အသုံးပြုရလွယ်ကူမှု" else "Accessibility",
            modifier = Modifier.size(19.dp),
            tint = Brand.ink
        )
    }
}

/**
 * Opens the "Updates" route with a fixed English description.
 */
@Composable
private fun NotificationAction(navigate: (String) -> Unit) {
    IconButton(onClick = { navigate("Updates") }) {
        UiIcon(
            imageVector = Icons.Outlined.Notifications,
            contentDescription = "Updates",
            modifier = Modifier.size(20.dp),
            tint = Brand.ink
        )
    }
}

/**
 * Opens the "Smart Contact Card" route; the header places it between the accessibility and
 * notification buttons.
 */
@Composable
private fun ContactCardAction(navigate: (String) -> Unit) {
    IconButton(onClick = { navigate("Smart Contact Card") }) {
        UiIcon(
            imageVector = Icons.Outlined.ContactPage,
            contentDescription = "Smart Contact Card",
            modifier = Modifier.size(20.dp),
            tint = Brand.ink
        )
    }
}

/**
 * Opens "Profile", a different string from the header's "profile" route, and passes the name to
 * ProfileAvatar at 27.72 dp.
 */
@Composable
private fun ProfileAction(
    name: String,
    navigate: (String) -> Unit
) {
    IconButton(onClick = { navigate("Profile") }) {
        ProfileAvatar(name, modifier = Modifier.size(27.72.dp))
    }
}

/**
 * Text-field callback that writes it into queryState through setQueryText.
 */
internal fun onQueryChange(queryState: MutableState<String>, it: String) {
    setQueryText(queryState, it)
}

/**
 * Bordered surface wrapping SearchFieldInnerContent; it fills its parent, so the caller's field
 * modifier sets the size.
 */
@Composable
internal fun SearchField(queryState: MutableState<String>, innerTextField: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape     = RoundedCornerShape(9.24.dp),
        color     = MaterialTheme.colorScheme.surface,
        border    = BorderStroke(1.dp, Color(0xFFE0E3E6)),
    ) { SearchFieldInnerContent(queryState, innerTextField) }
}

/**
 * Location line with a pin, the translated place and a dropdown arrow; the text scrolls as a
 * marquee when it is wider than its slot.
 */
@Composable
internal fun LocationRow(location: String, language: String, dictionary: Map<String, String>) {
    // fillMaxHeight takes the height of the slot the caller gives, and the children are centred
    // vertically in it.
    Row(
        modifier = Modifier.padding(horizontal = 6.16.dp, vertical = 0.dp).fillMaxHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UiIcon(Icons.Outlined.LocationOn, null, Modifier.size(11.55.dp), tint = Brand.Muted)
        // A blank location becomes "Set your location". The text is split on commas so each part
        // is translated separately: "Town, Region" gives "Town" and " Region".
        val city = (if (location.isBlank()) "Set your location" else location).split(",")
        // Only the per-part translator is remembered; the joined text is rebuilt on every composition.
        val translatePart = remember(language, dictionary) {
            { part: String -> translateText(part.trim(), language, dictionary) }
        }
        // Parts are trimmed inside translatePart and rejoined with ", ". If translateText returns
        // the parts unchanged, "Town,Region" and "Town, Region" both display as "Town, Region".
        val translatedCity = city.joinToString(", ", transform = translatePart)
        // softWrap false and maxLines 1 keep the text on one line for basicMarquee, and the line
        // height is 1.5 times the scaled size with no platform font padding.
        Text(translatedCity, modifier = Modifier.weight(1f).padding(horizontal = 3.dp, vertical = 0.dp).basicMarquee(), fontSize = AppTextScale.standard(9.24.sp), lineHeight = AppTextScale.standard(9.24.sp) * 1.5f, style = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)), overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)
        UiIcon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(10.78.dp))
    }
}
