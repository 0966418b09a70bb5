/*
 * Draws the top bar's add button and its dropdown of publish choices. The menu's open flag is kept
 * inside the composable, while the two sheet visibility holders come from outside. The dropdown's
 * content receives both the open flag and the sheet flags, so a choice there can close the menu
 * and show a sheet.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Top bar publish menu: an icon button that opens a dropdown for the
 * publish skill / publish tool sheets.
 */
internal class PublishMenuActions(
    private val publishSkillSheetVisible: MutableState<Boolean>,
    private val publishToolSheetVisible: MutableState<Boolean>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(topAppBar: androidx.compose.foundation.layout.RowScope) {
        // This flag is remembered in the composition, not stored in the class, so it starts closed
        // again whenever this button leaves and re-enters the composition.
        val showPublishMenu = remember { mutableStateOf(false) }
        Box {
            // Clicking the button only sets the flag to true; the DropdownMenu below reads it to
            // decide whether to show.
            IconButton(onClick = { showPublishMenu.value = true }) {
                Icon(Icons.Outlined.Add, contentDescription = "发布")
            }
            // A tap outside the menu or a back press triggers onDismissRequest, which clears the
            // same flag the button set.
            DropdownMenu(
                expanded = showPublishMenu.value,
                onDismissRequest = { showPublishMenu.value = false },
            ) {
                // The open flag is passed into the content so a selected entry can close the menu
                // as well as set a sheet flag.
                com.garlalin.agent.android.ui.PublishMenuContent(showPublishMenu, publishSkillSheetVisible, publishToolSheetVisible)
            }
        }
    }
}
