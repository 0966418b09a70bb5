package com.garlalin.agent.android.ui

import android.content.Intent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AppLaunchCommandBus {
    private val mutableCommands = MutableSharedFlow<AppLaunchCommand>(extraBufferCapacity = 8)
    val commands: SharedFlow<AppLaunchCommand> = mutableCommands.asSharedFlow()

    fun dispatch(command: AppLaunchCommand) {
        mutableCommands.tryEmit(command)
    }

    fun dispatch(intent: Intent?) {
        parseLaunchCommand(intent)?.let(::dispatch)
    }
}
