/*
 * Routes each launch command to the matching view model handler, one branch for each command kind,
 * awaiting each handler in turn.
 */
package com.garlalin.agent.android.ui

import kotlinx.coroutines.flow.FlowCollector

internal class AppLaunchCommandCollector(
    private val viewModel: AppRootViewModel,
) : FlowCollector<AppLaunchCommand> {
    override suspend fun emit(command: AppLaunchCommand) {
        when (command) {
            // NewChat and OpenSettings carry no data, so they call the view model directly.
            AppLaunchCommand.NewChat -> viewModel.createConversationInternal()
            AppLaunchCommand.OpenSettings -> viewModel.openSettings()
            is AppLaunchCommand.OpenConversation -> viewModel.handleLaunchOpenConversation(command.conversationId)
            is AppLaunchCommand.SendPrompt -> viewModel.handleLaunchPrompt(command.prompt, command.startFreshChat)
            is AppLaunchCommand.SendContentBlocks -> viewModel.handleLaunchContentBlocks(
                command.contentBlocks,
                command.startFreshChat,
            )
        }
    }
}
