package com.example.onehealth.facilities

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.core.i18n.UiText

// Draws the transport card: a tinted gradient surface with a heading icon,
// a title and an optional subtitle, followed by the card's extra content.
@Composable
private fun TransportCard(
    title: String,
    headingIcon: ImageVector,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    accent: Color = MaterialTheme.colorScheme.primary,
    content: @Composable ColumnScope.() -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    // Zero padding lets the gradient reach the card edges; the inner Column supplies the spacing
    // instead.
    OneHealthCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(0.dp),
    ) {
        // The background is applied before the padding, so the gradient fills the whole card,
        // including the 16dp inset. compositeOver makes the start colour opaque: a 5.5% accent
        // tint over surface that fades to plain surface.
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            accent.copy(alpha = 0.055f).compositeOver(scheme.surface),
                            scheme.surface
                        )
                    )
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(11.dp)
            ) {
                Surface(
                    shape = RoundedCornerShape(13.dp),
                    color = accent.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, accent.copy(alpha = 0.12f))
                ) {
                    // A null description makes screen readers skip the icon; the title carries the
                    // meaning.
                    Icon(
                        imageVector = headingIcon,
                        contentDescription = null,
                        tint = accent
                    )
                }
                // Weight gives the text whatever width the icon leaves, so unwrapped lines are
                // bounded by the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    UiText(
                        text = title,
                        color = scheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false
                    )
                    // The default empty subtitle, or any blank one, adds no second line.
                    if (subtitle.isNotBlank()) {
                        UiText(
                            text = subtitle,
                            color = scheme.onSurfaceVariant,
                            softWrap = false
                        )
                    }
                }
            }
            // Extra content sits below the heading row, with the same 12dp spacing.
            content()
        }
    }
}
