package com.example.onehealth.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

// Row content of a home action: the label followed by a white circle holding a chevron.
@Composable
private fun HomeActionContent(label: String, color: Color) {
    Row(
        Modifier.padding(horizontal = 4.62.dp, vertical = 2.8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label's weight(1f) takes all the width left after the fixed 15.4dp circle, so the
        // circle stays at the row's end and a long label wraps instead of pushing it out.
        UiText(
            label,
            Modifier.weight(1f),
            color = Color.White,
            fontSize = 8.47.sp,
            lineHeight = 11.55.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The 10.78dp chevron centred in this 15.4dp circle leaves (15.4 − 10.78) / 2 = 2.31dp of
        // white on each side.
        Box(
            Modifier
                .size(15.4.dp)
                .background(Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The chevron is tinted with the caller's colour so it shows against the white circle.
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
