package com.example.onehealth.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

// Content of AuthHeroIcon: the icon centered inside its frame.
@Composable
private fun AuthHeroIconContent(icon: ImageVector) {
    Box(contentAlignment = Alignment.Center) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it.
        UiIcon(icon, null, modifier = Modifier.size(27.dp), tint = Brand.Teal)
    }
}

@Composable
private fun AuthModeTab(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Selection is shown only through styling: the selected tab gets the surface color, 2.dp
    // elevation and teal text, while an unselected one stays transparent and flat so it blends
    // into what sits behind it. Horizontal padding is cut to 8.dp to leave more width for the
    // label.
    Button(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        shape = RoundedCornerShape(13.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) MaterialTheme.colorScheme.surface else Color.Transparent,
            contentColor = if (selected) Brand.Teal else Brand.Muted,
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = if (selected) 2.dp else 0.dp,
        ),
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        UiText(
            label,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

@Composable
private fun TrustBadge(icon: ImageVector, label: String, modifier: Modifier = Modifier) {
    FrostedPill(modifier = modifier) {
        // Decorative too; the label next to it carries the meaning for screen readers.
        UiIcon(icon, null, modifier = Modifier.size(14.dp), tint = Brand.Teal)
        Spacer(Modifier.width(5.dp))
        UiText(label, color = Brand.Muted, fontSize = 9.5.sp, fontWeight = FontWeight.Medium)
    }
}
