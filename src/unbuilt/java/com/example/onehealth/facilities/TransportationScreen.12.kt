package com.example.onehealth.facilities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.onehealth.core.i18n.UiIcon

// Content row of a transport toggle: icon tinted by enabled state, label and checkbox.
@Composable
private fun TransportToggleRow(icon: ImageVector, enabled: Boolean, accent: Color, scheme: ColorScheme, label: String, checked: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        // No content description, since the label beside it names the toggle.
        UiIcon(icon, null, Modifier.size(20.dp), if (enabled) accent else scheme.onSurfaceVariant)
        // Weight 1 gives the label all leftover width, pinning the checkbox to the end edge.
        TransportText(label, Modifier.weight(1f))
        // With a null onCheckedChange the checkbox only displays state and takes no clicks, so
        // toggling must be handled by whatever wraps this row.
        Checkbox(checked, null, enabled = enabled, colors = CheckboxDefaults.colors(checkedColor = accent, checkmarkColor = scheme.surface))
    }
}
