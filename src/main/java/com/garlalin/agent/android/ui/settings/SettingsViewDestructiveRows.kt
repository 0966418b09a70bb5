/*
 * Builds the destructive-action section of the settings list as a composable lambda object. Each
 * row only sets its matching MutableState flag to true, so the code that owns and reads those
 * flags decides what follows the tap. Dividers separate the rows, and the account row and its
 * divider are emitted only when isLoggedIn is true.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.garlalin.agent.android.R

internal class SettingsViewDestructiveRows(
  isLoggedIn: Boolean,
  showClearMemoryAlert: MutableState<Boolean>,
  showClearSubagentAlert: MutableState<Boolean>,
  showDeleteConversationsAlert: MutableState<Boolean>,
  showDeleteAccountAlert: MutableState<Boolean>): @Composable () -> Unit {
  @JvmField
  val isLoggedIn: Boolean

  @JvmField
  val showClearMemoryAlert: MutableState<Boolean>

  @JvmField
  val showClearSubagentAlert: MutableState<Boolean>

  @JvmField
  val showDeleteConversationsAlert: MutableState<Boolean>

  @JvmField
  val showDeleteAccountAlert: MutableState<Boolean>

  @Composable
  override operator fun invoke() {
    // The row performs no clearing itself; it only raises the flag, and nothing here ever sets it
    // back to false.
    DestructiveRow(title = stringResource(R.string.settings_clear_memory),
        onClick = { showClearMemoryAlert.value = true })
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    DestructiveRow(title = stringResource(R.string.settings_clear_subagent),
        onClick = { showClearSubagentAlert.value = true })
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    DestructiveRow(title = stringResource(R.string.settings_delete_conversations),
        onClick = { showDeleteConversationsAlert.value = true })
    // When false, neither this divider nor the row is emitted, so the section ends at the
    // delete-conversations row with no trailing divider.
    if (isLoggedIn) {
      HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
      DestructiveRow(title = stringResource(R.string.settings_delete_account),
          onClick = { showDeleteAccountAlert.value = true })
    }
  }

  /**
   * The MutableState objects are held by reference, so writes in onClick reach the caller's state.
   * isLoggedIn is fixed for this instance, so a login change is reflected only by constructing a
   * new one.
   */
  init {
    this.isLoggedIn = isLoggedIn
    this.showClearMemoryAlert = showClearMemoryAlert
    this.showClearSubagentAlert = showClearSubagentAlert
    this.showDeleteConversationsAlert = showDeleteConversationsAlert
    this.showDeleteAccountAlert = showDeleteAccountAlert
  }
}
