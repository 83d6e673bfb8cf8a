package com.example.onehealth.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

// Stat card with a locked "Coming soon" footer; ReferenceArt is declared elsewhere in this file.
@Composable
private fun HomeStatCard(
    label: String,
    color: Color,
    art: List<Int>,
    purple: Color,
) {
    Column(
        modifier = Modifier.padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ReferenceArt(art, Modifier.width(23.dp).height(31.dp))
            // Weight gives the label the row width left after the 23dp art, so a long label wraps
            // instead of pushing the art out.
            UiText(
                label,
                Modifier.weight(1f).padding(start = 8.dp),
                color = purple,
                fontSize = 16.sp,
            )
        }
        // Takes the height the header leaves over, so the "Coming soon" footer sits at the bottom
        // of the card when the card is taller than its content.
        Spacer(Modifier.weight(1f))
        // The footer background is the card color at 9% alpha, and the icon and text use the full
        // color, so one color parameter sets the whole footer.
        Surface(shape = RoundedCornerShape(7.dp), color = color.copy(alpha = 0.09f)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 3.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null content description leaves the lock decorative, so the "Coming soon" text
                // carries the meaning for screen readers.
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

@Composable
private fun HomeAction(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    action: () -> Unit,
) {
    // The caller's modifier comes first in the chain, and fillMaxWidth and the minimum height are
    // always added after it.
    Surface(
        onClick = action,
        modifier = modifier.fillMaxWidth().heightIn(min = 26.18f.dp),
        shape = RoundedCornerShape(6.93f.dp),
        color = color,
    ) {
        HomeActionContent(label = label, color = color)
    }
}

@Composable
private fun HomeActionContent(label: String, color: Color) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        UiIcon(Icons.Outlined.Lock, null, Modifier.size(26.dp), Color.White.copy(alpha = 0.92f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            UiText(
                label,
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 17.sp,
                lineHeight = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
