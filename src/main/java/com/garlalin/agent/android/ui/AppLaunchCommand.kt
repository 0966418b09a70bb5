/*
 * Defines the commands a launch can carry: send a prompt or content blocks, optionally in a fresh
 * chat, start a new chat, open settings, or open a conversation by id.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.model.MessageContentBlock

sealed interface AppLaunchCommand {
    data class SendPrompt(
        val prompt: String,
        val startFreshChat: Boolean = false
    ) : AppLaunchCommand

    data class SendContentBlocks(
        val contentBlocks: List<MessageContentBlock>,
        val startFreshChat: Boolean = false
    ) : AppLaunchCommand

    data object NewChat : AppLaunchCommand
    data object OpenSettings : AppLaunchCommand
    data class OpenConversation(val conversationId: String) : AppLaunchCommand
}
