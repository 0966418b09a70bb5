/*
 * Holds one chat slash command: its matching id, shown label, description and optional argument
 * hint.
 */
package com.garlalin.agent.android.ui

data class ChatSlashCommand(
    val id: String,
    val label: String,
    val description: String,
    val argumentPlaceholder: String? = null,
)
