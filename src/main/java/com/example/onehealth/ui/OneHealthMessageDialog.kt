/*
 * Draws a branded modal dialog in Compose: a gradient card with two faint decorative circles
 * behind a centered column holding a logo, an icon badge, optional title and message slots, and
 * the action slots. Every tint depends on the dark-theme flag read once from LocalDarkTheme at the
 * start, so a theme change recolors the whole card on the next recomposition. The caller's lambdas
 * only supply content; this function places them and sets LocalContentColor around the icon, title
 * and message. Whether dismissButton is null decides between one full-width confirm pill and a
 * two-column button row.
 */
package com.example.onehealth.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.onehealth.Brand
import com.example.onehealth.R

/**
 * The Dialog only receives onDismiss, which defaults to onDismissRequest, so a caller passing
 * onDismiss overrides onDismissRequest rather than adding to it. Likewise message defaults to text
 * and is the only one rendered, so passing message hides whatever was given as text.
 */
@Composable
fun OneHealthMessageDialog(
    onDismissRequest: () -> Unit = {},
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    shape: Shape = RoundedCornerShape(30.dp),
    containerColor: Color = Color.Transparent,
    iconContentColor: Color = Brand.teal,
    titleContentColor: Color = MaterialTheme.colorScheme.onSurface,
    textContentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    tonalElevation: Dp = 0.dp,
    properties: DialogProperties = DialogProperties(),
    onDismiss: () -> Unit = onDismissRequest,
    message: @Composable (() -> Unit)? = text,
) {
    val isDark = LocalDarkTheme.current
    // A transparent container color falls back to the theme surface (dark) or white (light)
    val resolvedContainerColor = if (containerColor == Color.Transparent) {
        if (isDark) MaterialTheme.colorScheme.surface else Color.White
    } else {
        containerColor
    }
    // Three-stop diagonal gradient whose middle stop is the resolved container color; with no
    // start or end given, linearGradient spans from the top-left corner towards the bottom-right
    // of the drawn area.
    val dialogBrush = Brush.linearGradient(
        colors = listOf(
            if (isDark) Color(0xFF17312F) else Color(0xFFF7FFFD),
            resolvedContainerColor,
            if (isDark) Color(0xFF12353B) else Color(0xFFE7FAF7),
        ),
    )

    // DialogProperties decide whether back presses or outside taps reach onDismiss; the default
    // properties allow both.
    Dialog(
        onDismissRequest = onDismiss,
        properties = properties,
    ) {
        // The Surface stays transparent so the gradient Box below supplies the fill, while the
        // Surface still casts the 20dp shadow in the given shape. The caller's modifier runs
        // first, then the width fills what is available but is capped at 520dp, so on a 600dp-wide
        // window the card is 520dp.
        Surface(
            modifier = modifier
                .fillMaxWidth()
                .widthIn(max = 520.dp),
            shape = shape,
            color = Color.Transparent,
            tonalElevation = tonalElevation,
            shadowElevation = 20.dp,
        ) {
            // Clipping comes before the background so the gradient and both decorative circles are
            // cut to the card's rounded shape; the border is drawn on top of them with the same
            // shape.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(dialogBrush)
                    .border(
                        width = 1.dp,
                        color = Brand.teal.copy(alpha = if (isDark) 0.28f else 0.16f),
                        shape = shape,
                    ),
            ) {
                // A 170dp circle pinned to the top-end corner, then shifted 105dp right and 90dp
                // up, so most of it lies outside the card and the clip above leaves only an arc in
                // that corner.
                Box(
                    modifier = Modifier
                        .size(170.dp)
                        .offset(x = 105.dp, y = (-90).dp)
                        .background(
                            Brand.teal.copy(alpha = if (isDark) 0.12f else 0.07f),
                            CircleShape,
                        )
                        .align(Alignment.TopEnd),
                )
                // A 190dp circle pinned to the bottom-start corner and shifted 110dp left and
                // 120dp down, mirroring the top-end circle as a clipped arc.
                Box(
                    modifier = Modifier
                        .size(190.dp)
                        .offset(x = (-110).dp, y = 120.dp)
                        .background(
                            Color(0xFF63DDD0).copy(alpha = if (isDark) 0.08f else 0.10f),
                            CircleShape,
                        )
                        .align(Alignment.BottomStart),
                )

                // Every child is separated by 13dp, including the 2dp Spacer, so the gap between
                // the message and the buttons works out to 13 + 2 + 13 = 28dp.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(13.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The logo keeps its aspect ratio inside a fixed 172 by 58dp box because
                    // ContentScale.Fit scales it down to fit without cropping.
                    Image(
                        painter = painterResource(id = R.drawable.onehealth_logo_cropped),
                        contentDescription = "OneHealth",
                        modifier = Modifier
                            .width(172.dp)
                            .height(58.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // Circular 56dp badge that frames the icon with a faint teal fill and a 1dp
                    // teal ring.
                    Surface(
                        shape = CircleShape,
                        color = Brand.teal.copy(alpha = if (isDark) 0.18f else 0.10f),
                        border = BorderStroke(
                            width = 1.dp,
                            color = Brand.teal.copy(alpha = if (isDark) 0.28f else 0.14f),
                        ),
                    ) {
                        Box(
                            modifier = Modifier.size(56.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The provided content color reaches only a caller-supplied icon that
                            // does not set its own tint; the fallback HealthAndSafety icon sets
                            // tint to Brand.teal explicitly, so iconContentColor has no effect on
                            // it.
                            CompositionLocalProvider(LocalContentColor provides iconContentColor) {
                                if (icon != null) {
                                    icon()
                                } else {
                                    Icon(
                                        imageVector = Icons.Outlined.HealthAndSafety,
                                        contentDescription = null,
                                        modifier = Modifier.size(29.dp),
                                        tint = Brand.teal,
                                    )
                                }
                            }
                        }
                    }
                    // A null title is left out entirely, so no empty slot or extra 13dp gap is
                    // added to the column.
                    if (title != null) {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CompositionLocalProvider(LocalContentColor provides titleContentColor) {
                                title()
                            }
                        }
                    }
                    // The message Box fills the width and centers its content, so shorter text
                    // sits in the middle instead of the start edge.
                    if (message != null) {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CompositionLocalProvider(LocalContentColor provides textContentColor) {
                                message()
                            }
                        }
                    }
                    // Adds the extra 2dp on top of the column spacing before the action area.
                    Spacer(modifier = Modifier.height(2.dp))
                    // With no dismiss button the confirm slot becomes a full-width pill at least
                    // 50dp tall with a horizontal teal gradient; the caller's confirmButton is
                    // drawn centered inside it and takes no styling from here beyond that
                    // background.
                    if (dismissButton == null) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 50.dp)
                                .clip(CircleShape)
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(
                                            Brand.teal.copy(alpha = if (isDark) 0.28f else 0.12f),
                                            Color(0xFF34CDB3).copy(alpha = if (isDark) 0.20f else 0.16f),
                                        ),
                                    ),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            confirmButton()
                        }
                    } else {
                        // With a dismiss button, the row splits into two equal-weight halves 8dp
                        // apart, so each button gets half of the width left after that gap.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The dismiss slot gets no background, which keeps it visually
                            // secondary to the confirm pill beside it.
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                dismissButton()
                            }
                            // The confirm half repeats the pill styling of the single-button case
                            // but with a 48dp minimum height and slightly lower gradient alphas.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .clip(CircleShape)
                                    .background(
                                        Brush.horizontalGradient(
                                            listOf(
                                                Brand.teal.copy(alpha = if (isDark) 0.26f else 0.10f),
                                                Color(0xFF34CDB3).copy(alpha = if (isDark) 0.20f else 0.15f),
                                            ),
                                        ),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                confirmButton()
                            }
                        }
                    }
                }
            }
        }
    }
}
