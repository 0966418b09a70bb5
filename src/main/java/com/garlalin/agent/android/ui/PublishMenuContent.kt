/*
 * Supplies the two entries of the publish dropdown; each entry closes the menu and raises the flag
 * for its sheet in one click.
 */
package com.garlalin.agent.android.ui

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.garlalin.agent.android.R

/** Publish menu entries: open the share-a-skill or share-a-tool sheet and close the menu. */
@Composable
internal fun PublishMenuContent(showPublishMenu: MutableState<Boolean>, publishSkillSheetVisible: MutableState<Boolean>, publishToolSheetVisible: MutableState<Boolean>) {
    // These MutableState objects belong to the caller; writing them here recomposes whatever reads
    // them, which hides the menu and shows the chosen sheet.
    DropdownMenuItem(text = { Text(stringResource(R.string.store_share_skill)) }, onClick = { showPublishMenu.value = false; publishSkillSheetVisible.value = true })
    DropdownMenuItem(text = { Text(stringResource(R.string.store_share_tool)) }, onClick = { showPublishMenu.value = false; publishToolSheetVisible.value = true })
}

