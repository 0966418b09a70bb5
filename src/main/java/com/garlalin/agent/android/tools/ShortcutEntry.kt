/*
 * One listed shortcut: its stable id, shown name and description.
 */
package com.garlalin.agent.android.tools

data class ShortcutEntry(
    val id: String,
    val displayName: String,
    val description: String
)
