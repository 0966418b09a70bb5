package com.garlalin.agent.android.ui

import android.content.Intent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Carries deep links, shares and shortcuts to the view model. A command sent before the view model
 * collects (a cold start dispatches from onCreate) is kept until it does, and each command is
 * delivered once.
 */
object AppLaunchCommandBus {
    private val mutableCommands = Channel<AppLaunchCommand>(capacity = 8)
    val commands: Flow<AppLaunchCommand> = mutableCommands.receiveAsFlow()

    fun dispatch(command: AppLaunchCommand) {
        mutableCommands.trySend(command)
    }

    fun dispatch(intent: Intent?) {
        parseLaunchCommand(intent)?.let(::dispatch)
    }
}
