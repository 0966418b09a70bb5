/*
 * Renders a dialog body for moving one conversation into a named folder, clearing its folder, or
 * cancelling. The typed name lives in a caller-owned MutableState, and invoking the instance draws
 * the UI from it. Every choice goes out through the callbacks: onSave receives a trimmed name or
 * null, and onDismiss is called only by the Cancel button.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.garlalin.agent.android.R
import com.garlalin.agent.android.core.model.Conversation

/**
 * The class keeps no state of its own, so folderName must be remembered by the caller; a fresh
 * MutableState on each recomposition would drop the typed text.
 */
internal class ConversationFolderDialogContent(
    private val conversation: Conversation,
    private val folderName: MutableState<String>,
    private val onSave: (String?) -> Unit,
    private val onDismiss: () -> Unit
) {
  /**
   * Declared as operator so a holder can draw the dialog by calling the instance like a function,
   * for example content(), inside a composable scope.
   */
  @Composable
  public operator fun invoke() {
     // The heading, the conversation title, the input and the button row stack top to bottom with
     // 16dp gaps inside 20dp padding.
     Column(
            modifier = Modifier
               .fillMaxWidth()
               .padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.Start,
    content = {
                        Text(
                              text = stringResource(id = R.string.sidebar_conversation_folder),
       fontWeight = FontWeight.SemiBold,
       style = androidx.compose.material3.MaterialTheme.typography.headlineSmall,
                           )
                        Text(
                              text = localizedConversationTitle(conversation),
       color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
       style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                           )
                        OutlinedTextField(
                              value = folderName.value,
                              onValueChange = { folderName.value = it },
       modifier = Modifier
           .fillMaxWidth()
           .testTag("drawer-folder-input"),
       singleLine = true,
       placeholder = { Text(text = stringResource(id = R.string.sidebar_folder_placeholder)) },
       leadingIcon = {           Icon(
                                 imageVector = AppIcons.Folder,
          contentDescription = null,
      ) },
       keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                           )
                        Row(
              modifier = Modifier.fillMaxWidth(),
       horizontalArrangement = Arrangement.SpaceBetween,
       verticalAlignment = Alignment.CenterVertically,
                           ) {
                              // Clear calls onSave(null) straight away and ignores the typed text,
                              // so it has the same result as saving a blank name.
                              TextButton(
                                    onClick = { onSave(null) },
        modifier = Modifier.testTag("drawer-folder-clear"),
                                 ) {
                                    Text(text = stringResource(id = R.string.sidebar_folder_clear))
                                 }
                              // Cancel and Move are grouped here because SpaceBetween on the outer
                              // row pushes Clear to the left edge and this group to the right.
                              Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top
                                 ) {
                                    // Cancel only reports dismissal and leaves folderName as
                                    // edited, so a caller that reuses the same state would show
                                    // that text again.
                                    TextButton(onClick = onDismiss) {
                                       Text(text = stringResource(id = R.string.sidebar_folder_cancel))
                                    }
                                    // The name is trimmed before the blank check, so "  Work "
                                    // saves as "Work" and "   " becomes null, the same as Clear.
                                    Button(onClick = {
           val folder = folderName.value.trim()
           onSave(folder.ifBlank { null })
                                    }, modifier = Modifier.testTag("drawer-folder-save")) {
                                       Text(text = stringResource(id = R.string.sidebar_folder_move))
                                    }
                                 }
                           }
                     }) 

  }
}
