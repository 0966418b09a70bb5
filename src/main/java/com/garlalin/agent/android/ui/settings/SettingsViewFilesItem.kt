/*
 * Renders a single settings row for uploaded files whose click passes SettingsDestination.FILES to
 * the supplied navigation callback. The row's title comes from a string resource, and a chevron
 * follows it.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.SettingsRow

internal class SettingsViewFilesItem(onNavigate: (SettingsDestination) -> Unit): @Composable () -> Unit {
  @JvmField
  val onNavigate: (SettingsDestination) -> Unit

  @Composable
  override operator fun invoke() {
    SettingsRow(icon = Icons.Rounded.FolderOpen, color = Color(4294538006L),
        title = stringResource(R.string.settings_uploaded_files),
        onClick = { onNavigate(SettingsDestination.FILES) },
        trailing = {
          Icon(imageVector = Icons.Rounded.ChevronRight, contentDescription = null)
        })
  }

  init {
    this.onNavigate = onNavigate
  }
}
