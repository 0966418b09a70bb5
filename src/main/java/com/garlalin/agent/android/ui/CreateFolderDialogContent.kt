/*
 * Renders the body of a new-folder dialog: a heading, a single-line name field and a cancel/save
 * button pair. The caller owns folderName, and every keystroke writes straight into it. Save hands
 * the trimmed text to onSaveConfirmed, and cancel calls onDismissConfirmed with nothing.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R

/**
 * Because the name lives in caller-held state, the caller can prefill or clear it between
 * openings, and the typed text survives recomposition.
 */
@Composable
internal fun CreateFolderDialogContent(
    folderName: MutableState<String>,
    onDismissConfirmed: () -> Unit,
    onSaveConfirmed: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(R.string.sidebar_new_folder),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // No keyboardActions are given, so the Done key does not save. Saving runs only through
        // the Save button. The test tag gives UI tests a stable handle on the field.
        OutlinedTextField(
            value = folderName.value,
            onValueChange = { folderName.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("drawer-new-folder-input"),
            placeholder = { Text(stringResource(R.string.sidebar_new_folder_placeholder)) },
            leadingIcon = { SidebarIcon(SidebarIconKey.Folder, modifier = Modifier.size(16.dp)) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
        )
        // The outer full-width Row with End arrangement pushes the inner pair to the right edge.
        // The inner Row keeps the two buttons 8dp apart.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onDismissConfirmed) {
                    Text(stringResource(R.string.cancel))
                }
                // Trimming happens only here, at save time. "  Work " is sent as "Work", and a
                // name of only spaces is sent as an empty string without any check.
                Button(
                    onClick = { onSaveConfirmed(folderName.value.trim()) },
                    modifier = Modifier.testTag("drawer-new-folder-save"),
                ) {
                    Text(stringResource(R.string.save))
                }
            }
        }
    }
}
