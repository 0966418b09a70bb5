/*
 * Holds a slash command id plus an argument that is null when absent.
 */
package com.garlalin.agent.android.ui

data class ParsedChatSlashCommand(
    val commandId: String,
    val argument: String? = null,
)
