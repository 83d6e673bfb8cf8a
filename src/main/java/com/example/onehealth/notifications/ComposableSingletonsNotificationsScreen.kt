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

/**
 * Each slot is held in a val, so every read returns the same lambda instance and callers get a
 * stable parameter across recompositions.
 */
object ComposableSingletonsNotificationsScreen {
  private val `lambda$2059476331`: @Composable () -> Unit = {
    UiIcon(icon = Icons.Outlined.Refresh, contentDescription = "Refresh", modifier = Modifier.`size`(size = 22.dp), tint = Brand.teal)
  }

  private val `_lambda$_1087255016`: @Composable () -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment =
        Alignment.CenterHorizontally) {
      // A 54dp circle around a 28dp icon leaves a 13dp tinted ring on each side: (54 - 28) / 2 =
      // 13.
      Box(modifier = Modifier.`size`(size = 54.dp).background(color = Brand.teal.copy(alpha =
          0.10f), shape = CircleShape), contentAlignment = Alignment.Center) {
        // The icon has no description because the headline and body text below carry the message.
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

  /**
   * The RowScope receiver means these labels can only be invoked inside a Row-based slot, such as
   * button content.
   */
  private val `_lambda$_2055992540`: @Composable RowScope.() -> Unit = {
    UiText(text = "View Updates")
  }

  private val `lambda$308472930`: @Composable RowScope.() -> Unit = {
    UiText(text = "Dismiss")
  }

  private val `_lambda$_2071653794`: @Composable () -> Unit = {
    UiIcon(icon = Icons.Outlined.WarningAmber, contentDescription = null, tint = Brand.red)
  }

  private val `lambda$1251991197`: @Composable RowScope.() -> Unit = {
    UiText(text = "Open Emergency Team")
  }

  /**
   * This is a separate instance from dismissLabel, so either "Dismiss" text can change without
   * affecting the other.
   */
  private val `lambda$640722139`: @Composable RowScope.() -> Unit = {
    UiText(text = "Dismiss")
  }

  private val `_lambda$_304229161`: @Composable () -> Unit = {
    UiIcon(icon = Icons.Outlined.NotificationsActive, contentDescription = null, tint =
        Color(0xFFE93455))
  }

  public val refreshIcon: @Composable () -> Unit
    /**
     * JvmName pins the JVM getter name, so renaming the Kotlin property leaves the binary name
     * unchanged, while editing the JvmName changes it.
     */
    @JvmName(name = "getLambda\$2059476331\$app") get() = `lambda$2059476331`

  public val emptyStateContent: @Composable () -> Unit
    @JvmName(name = "getLambda\$_1087255016\$app") get() = `_lambda$_1087255016`

  public val viewUpdatesLabel: @Composable RowScope.() -> Unit
    @JvmName(name = "getLambda\$_2055992540\$app") get() = `_lambda$_2055992540`

  public val dismissLabel: @Composable RowScope.() -> Unit
    @JvmName(name = "getLambda\$308472930\$app") get() = `lambda$308472930`

  public val warningIcon: @Composable () -> Unit
    @JvmName(name = "getLambda\$_2071653794\$app") get() = `_lambda$_2071653794`

  public val openEmergencyTeamLabel: @Composable RowScope.() -> Unit
    @JvmName(name = "getLambda\$1251991197\$app") get() = `lambda$1251991197`

  public val dismissAlertLabel: @Composable RowScope.() -> Unit
    @JvmName(name = "getLambda\$640722139\$app") get() = `lambda$640722139`

  public val notificationsIconTinted: @Composable () -> Unit
    @JvmName(name = "getLambda\$_304229161\$app") get() = `_lambda$_304229161`
}
