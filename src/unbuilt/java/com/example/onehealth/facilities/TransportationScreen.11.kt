package com.example.onehealth.facilities

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.ui.localDarkTheme

private val TransportTeal = Color(0xFF128C79)

@Composable
private fun TransportAction(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, icon: ImageVector = Icons.Outlined.ChevronRight, emphasis: Boolean = false, danger: Boolean = false, content: @Composable RowScope.() -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // Danger actions use the error color; otherwise a teal accent, lighter in dark theme.
    val accent = if (danger) scheme.error else if (localDarkTheme.current) Color(0xFF8ADBCB) else TransportTeal

    // Border alpha falls to 0.10 whenever disabled, whether or not emphasis is set; enabled
    // borders are 0.38 with emphasis, 0.22 without. The container tint is composited over the
    // surface, so the fill is opaque.
    OutlinedButton(
        onClick,
        modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = accent.copy(alpha = if (emphasis) 0.12f else 0.045f).compositeOver(scheme.surface),
            contentColor = accent,
            disabledContainerColor = scheme.surfaceVariant.copy(alpha = 0.2f),
            disabledContentColor = scheme.onSurface.copy(alpha = 0.38f),
        ),
        border = BorderStroke(1.dp, accent.copy(alpha = if (enabled) if (emphasis) 0.38f else 0.22f else 0.10f)),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // The icon has no content description, so the label passed in as content must carry the
        // meaning.
        UiIcon(
            icon, null,
            Modifier.size(19.dp),
        )
        Spacer(Modifier.width(8.dp))
        content()
    }
}

@Composable
private fun TransportToggle(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    icon: ImageVector,
    onChange: (Boolean) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Toggles have no danger variant, so the accent is always teal.
    val accent = if (localDarkTheme.current) Color(0xFF8ADBCB) else TransportTeal

    // Tapping the card flips the current state.
    val onClick = remember(onChange, checked) { { onChange(!checked) } }
    val shape = RoundedCornerShape(15.dp)
    // The accent is flattened onto the surface, so checked (0.08) and unchecked (0.025) cards stay
    // opaque.
    val background = accent.copy(alpha = if (checked) 0.08f else 0.025f).compositeOver(scheme.surface)
    // Only a checked card takes the accent border; an unchecked one uses the theme outline.
    val stroke = BorderStroke(1.dp, if (checked) accent.copy(alpha = 0.30f) else scheme.outlineVariant)

    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        color = background,
        border = stroke,
    ) { transportToggleContent(icon, enabled, accent, scheme, label, checked) }
}
