/*
 * Renders the wake word entry. It first draws a navigation row that sends
 * SettingsDestination.WAKE_WORD to the callback, then a divider, then a status line. The status
 * line's value is read from wakeWordEnabled as it was at construction, so a newer setting shows
 * only once a new instance is built.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.SettingsRow
import com.garlalin.agent.android.ui.Spacing

internal class SettingsViewWakeWordItem(onNavigate: (SettingsDestination) -> Unit, wakeWordEnabled: Boolean): @Composable () -> Unit {
  @JvmField
  val onNavigate: (SettingsDestination) -> Unit

  @JvmField
  val wakeWordEnabled: Boolean

  @Composable
  override operator fun invoke() {
    SettingsRow(icon = Icons.Rounded.Mic, color = Color(4289222135L),
        title = stringResource(R.string.settings_wake_word),
        onClick = { onNavigate(SettingsDestination.WAKE_WORD) },
        trailing = {
          Icon(imageVector = Icons.Rounded.ChevronRight, contentDescription = null)
        })
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    // SpaceBetween places the label at the start of the row and the value at the end, with the
    // horizontal and vertical padding taken from Spacing.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.md),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
      Text(text = stringResource(R.string.settings_status))
      // The text and its color follow the same flag. When enabled, the settings_enabled string is
      // drawn in a fixed color. When disabled, settings_disabled uses the theme's
      // onSurfaceVariant, so only the disabled state follows the theme.
      Text(text = if (wakeWordEnabled) stringResource(R.string.settings_enabled) else stringResource(R.string.settings_disabled),
          color = if (wakeWordEnabled) Color(4280468830L) else MaterialTheme.colorScheme.onSurfaceVariant)
    }
  }

  init {
    this.onNavigate = onNavigate
    this.wakeWordEnabled = wakeWordEnabled
  }
}
