package com.example.onehealth.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Padded column that lays out the glass panel's content.
@Composable
private fun AuthGlassPanelColumn(
    content: @Composable ColumnScope.() -> Unit
) {
    // The 14dp spacing goes only between children, never before the first or after the last.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

@Composable
private fun AuthTechHero() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(278.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Box does not clip its children, so these offset circles spill past the hero's edges. The
        // offset is applied after size, so it moves the circle without changing the space it takes
        // up.
        Box(
            modifier = Modifier
                .size(230.dp)
                .align(Alignment.CenterEnd)
                .offset(x = 34.dp, y = (-18).dp)
                .background(Color(0xFF00CDB8).copy(alpha = 0.10f), CircleShape)
        )
        Box(
            modifier = Modifier
                .size(170.dp)
                .align(Alignment.CenterStart)
                .offset(x = (-54).dp, y = 72.dp)
                .background(Color(0xFF2C9CF4).copy(alpha = 0.10f), CircleShape)
        )
        // Padding comes before size here, so the 58dp gap lies outside the 132dp card.
        Surface(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 58.dp)
                .size(132.dp),
            shape = RoundedCornerShape(36.dp),
            color = Color.White.copy(alpha = 0.73f),
            shadowElevation = 13.dp,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.9f))
        ) {
            // The 26dp padding on each side leaves an 80dp square for the mark (132 - 2 × 26).
            Box(
                modifier = Modifier.padding(26.dp),
                contentAlignment = Alignment.Center
            ) {
                AiHealthRingsMark(main = false, sparkOnly = true, streakOnly = false)
            }
        }

        AuthHeroIcon(
            icon = Icons.Outlined.Medication,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 24.dp, end = 20.dp)
        )
        // The offset comes after padding, so it pushes the tile 58dp below vertical centre without
        // moving its layout slot.
        AuthHeroIcon(
            icon = Icons.Outlined.MonitorHeart,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 12.dp)
                .offset(y = 58.dp)
        )
        AuthHeroIcon(
            icon = Icons.Outlined.PersonOutline,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 96.dp, bottom = 28.dp)
        )
        AuthHeroIcon(
            icon = Icons.Outlined.LocalHospital,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 12.dp, end = 124.dp)
        )

        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 18.dp, top = 24.dp)
                .size(18.dp)
                .background(Color.White.copy(alpha = 0.92f), CircleShape)
        )
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 44.dp)
                .size(10.dp)
                .background(Color.White.copy(alpha = 0.72f), CircleShape)
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 20.dp, bottom = 30.dp)
                .size(14.dp)
                .background(Color(0xFF23D0C2).copy(alpha = 0.62f), CircleShape)
        )
    }
}

@Composable
private fun AuthHeroIcon(
    icon: ImageVector,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so its alignment and padding sit outside the 54dp tile.
    // For example, end = 20.dp leaves a 20dp gap between the tile's right edge and the hero edge.
    Surface(
        modifier = modifier.size(54.dp),
        shape = RoundedCornerShape(17.dp),
        color = Color.White.copy(alpha = 0.78f),
        shadowElevation = 5.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The icon is decorative, so with no description screen readers skip it. At 26dp it
            // leaves 14dp on each side of the 54dp tile.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = TechInk1E293B.copy(alpha = 0.80f),
                modifier = Modifier.size(26.dp)
            )
        }
    }
}
