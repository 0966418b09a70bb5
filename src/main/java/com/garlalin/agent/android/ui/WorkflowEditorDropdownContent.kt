/*
 * Builds the add-node dropdown entries: one item per WorkflowNodeType with a tinted circular icon
 * and a white label. A click passes the type's key to onAddNode and then closes the menu through
 * the shared showNodeMenu state.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * This class only ever sets showNodeMenu to false, so opening the menu is up to whoever owns that
 * state.
 */
internal class WorkflowEditorDropdownContent(
    private val onAddNode: (String) -> Unit,
    private val showNodeMenu: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        columnScope.dropdownMenuContent()
    }

    @Composable
    private fun ColumnScope.dropdownMenuContent() {
        // Items follow the enum's declaration order.
        WorkflowNodeType.entries.forEach { type ->
            DropdownMenuItem(
                text = { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                    // copy(0.15f) sets alpha, so the 28dp circle is a faint wash of the 16dp
                    // icon's tint.
                    Box(modifier = Modifier.size(28.dp).background(type.color.copy(0.15f), CircleShape), contentAlignment = Alignment.Center) {
                        Icon(type.icon, null, modifier = Modifier.size(16.dp), tint = type.color)
                    }
                    Text(stringResource(type.labelRes), color = Color.White)
                } },
                onClick = { onAddNode(type.key); showNodeMenu.value = false },
            )
        }
    }

}
