/*
 * Holds fixed composable lambdas for a notifications screen: a refresh icon, a warning icon, a
 * tinted bell icon, button labels and an empty-state panel. Each lambda is built once when the
 * object is first used and kept in a private field. A public getter hands back that same instance,
 * so callers get one stable reference each time. The RowScope-receiver lambdas fit slots that
 * expect row content, as Compose buttons do. None takes parameters or reads state, so what they
 * draw depends only on Brand colors and fixed strings.
 */
package com.example.onehealth.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onehealth.Brand
import com.example.onehealth.core.i18n.UiIcon
import com.example.onehealth.core.i18n.UiText

object ComposableSingletonsNotificationsScreen {
  /**
   * This is the only icon here with a content description, so screen readers announce it; the
   * other icons pass null.
   */
  private val _refreshIcon: @Composable () -> Unit = {
    UiIcon(icon = Icons.Outlined.Refresh, contentDescription = "Refresh", modifier = Modifier.`size`(size = 22.dp), tint = Brand.teal)
  }

  private val _emptyStateContent: @Composable () -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment =
        Alignment.CenterHorizontally) {
      // The 54 dp circle behind a 28 dp icon leaves (54 - 28) / 2 = 13 dp of tinted ring on each
      // side.
      Box(modifier = Modifier.`size`(size = 54.dp).background(color = Brand.teal.copy(alpha =
          0.10f), shape = CircleShape), contentAlignment = Alignment.Center) {
        UiIcon(icon = Icons.Outlined.NotificationsActive, contentDescription = null, modifier =
            Modifier.`size`(size = 28.dp), tint = Brand.teal)
      }
      UiText(text = "No notifications yet", color = Brand.ink, fontSize = 14.sp, fontWeight =
          FontWeight.Bold)
      UiText(text =
          "Earthquake, tsunami, natural-disaster and OneHealth service alerts will appear here.",
          color = Brand.muted, fontSize = 10.sp, lineHeight = 14.sp)
    }
  }

  private val _viewUpdatesLabel: @Composable RowScope.() -> Unit = {
    UiText(text = "View Updates")
  }

  /**
   * Shows the same text as the dismiss-alert label but is a separate instance, so editing one
   * leaves the other unchanged.
   */
  private val _dismissLabel: @Composable RowScope.() -> Unit = {
    UiText(text = "Dismiss")
  }

  private val _warningIcon: @Composable () -> Unit = {
    UiIcon(icon = Icons.Outlined.WarningAmber, contentDescription = null, tint = Brand.red)
  }

  private val _openEmergencyTeamLabel: @Composable RowScope.() -> Unit = {
    UiText(text = "Open Emergency Team")
  }

  private val _dismissAlertLabel: @Composable RowScope.() -> Unit = {
    UiText(text = "Dismiss")
  }

  /**
   * The tint is a fixed color literal rather than a Brand value, so theme changes made through
   * Brand do not reach this icon.
   */
  private val _notificationsIconTinted: @Composable () -> Unit = {
    UiIcon(icon = Icons.Outlined.NotificationsActive, contentDescription = null, tint =
        Color(0xFFE93455))
  }

  /**
   * Each getter returns the stored instance rather than building a new lambda on every read.
   */
  public val refreshIcon: @Composable () -> Unit
    get() = _refreshIcon

  public val emptyStateContent: @Composable () -> Unit
    get() = _emptyStateContent

  public val viewUpdatesLabel: @Composable RowScope.() -> Unit
    get() = _viewUpdatesLabel

  public val dismissLabel: @Composable RowScope.() -> Unit
    get() = _dismissLabel

  public val warningIcon: @Composable () -> Unit
    get() = _warningIcon

  public val openEmergencyTeamLabel: @Composable RowScope.() -> Unit
    get() = _openEmergencyTeamLabel

  public val dismissAlertLabel: @Composable RowScope.() -> Unit
    get() = _dismissAlertLabel

  public val notificationsIconTinted: @Composable () -> Unit
    get() = _notificationsIconTinted
}
