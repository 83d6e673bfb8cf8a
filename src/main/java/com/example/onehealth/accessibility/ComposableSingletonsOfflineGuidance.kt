/*
 * Holds reusable composable content as top-level lambda values: a back icon with its own
 * description, three icon-and-label bodies, and an informational card body. Each lambda is built
 * once when the file loads, so every caller that passes one into a slot gets the same instance.
 * The RowScope receiver on the three label bodies means they can only be invoked inside a
 * Row-scoped slot, such as a Button's content.
 */
package com.example.onehealth.accessibility

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DownloadForOffline
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

/**
 * Only this icon sets a content description, because no text label sits beside it to name it.
 */
internal val backIconContent: @Composable () -> Unit = {
  UiIcon(imageVector = Icons.Outlined.ArrowBack, contentDescription = "Back")
}

/**
 * The icon is decorative (null description) since the adjacent text labels the row; the 8dp spacer
 * keeps the icon and label apart.
 */
internal val downloadOfflineButtonContent: @Composable RowScope.() -> Unit = {
  UiIcon(imageVector = Icons.Outlined.DownloadForOffline, contentDescription = null)
  Spacer(Modifier.width(8.dp))
  UiText("Offline Route Package \u1011\u100a\u1037\u103a\u101b\u1014\u103a")
}

internal val gpsLocationButtonContent: @Composable RowScope.() -> Unit = {
  UiIcon(imageVector = Icons.Outlined.MyLocation, contentDescription = null)
  Spacer(Modifier.width(8.dp))
  UiText("GPS Location \u1001\u103d\u1004\u1037\u103a\u1015\u103c\u102f\u101b\u1014\u103a")
}

/**
 * spacedBy inserts 8dp between each pair of the three children (icon, title, body), inside 16dp of
 * padding on every side, all start-aligned.
 */
internal val customRouteContent: @Composable () -> Unit = {
  Column(
    modifier = Modifier.fillMaxWidth().padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start
  ) {
    // Unlike the button icons, this one is tinted with the brand teal and fixed at 32dp.
    UiIcon(imageVector = Icons.Outlined.Map, contentDescription = null, tint = Brand.teal, modifier = Modifier.size(32.dp))
    UiText("Custom route \u1019\u1011\u100a\u1037\u103a\u1011\u102c\u1038\u101e\u1031\u1038\u1015\u102b", fontWeight = FontWeight.Bold)
    UiText(
      "Yangon Offline Voice Guide \u1000 App \u1011\u1032\u1019\u103e\u102c \u1021\u101e\u1004\u1037\u103a\u1015\u102b\u1015\u103c\u102e\u1038\u101e\u102c\u1038\u1015\u102b\u104b \u1012\u102e\u1014\u1031\u101b\u102c\u1000 \u101e\u102e\u1038\u101e\u1014\u1037\u103a\u101e\u103d\u102c\u1038\u101c\u102d\u102f\u1010\u1032\u1037 route package \u1011\u1015\u103a\u1011\u100a\u1037\u103a\u1001\u103b\u1004\u103a\u1010\u1032\u1037\u1021\u1001\u102b \u1021\u101e\u102f\u1036\u1038\u1015\u103c\u102f\u101b\u1014\u103a\u1015\u102b\u104b",
      color = Brand.muted
    )
  }
}

/**
 * Same icon, 8dp spacer, label order as the other row bodies, with two statements sharing one
 * line.
 */
internal val volumeButtonContent: @Composable RowScope.() -> Unit = {
  UiIcon(imageVector = Icons.Outlined.VolumeUp, contentDescription = null)
  Spacer(Modifier.width(8.dp)); UiText("\u1021\u1001\u102f\u1014\u1031\u101b\u102c\u1000\u102d\u102f \u1021\u101e\u1036\u1014\u1032\u1037 \u1015\u103c\u1031\u102c\u101b\u1014\u103a")
}
