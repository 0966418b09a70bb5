package com.garlalin.agent.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons shared by the chat and drawer screens. */
object AppIcons {
    val Folder: ImageVector = Icons.Rounded.Folder
}

/** Icons of the drawer (sidebar). */
enum class SidebarIconKey(val icon: ImageVector) {
    /**
     * The drawer entry reuses the shared icon, so the chat and drawer screens always show the same
     * glyph.
     */
    Folder(AppIcons.Folder),
}

@Composable
fun SidebarIcon(key: SidebarIconKey, modifier: Modifier = Modifier) {
    // The content description is null, so accessibility services skip the icon, and any label must
    // come from nearby text.
    Icon(imageVector = key.icon, contentDescription = null, modifier = modifier)
}
