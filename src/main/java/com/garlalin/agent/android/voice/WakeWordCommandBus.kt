package com.garlalin.agent.android.voice

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Carries the commands WakeWordManager captures after the wake phrase to the UI, which starts a
 * conversation from each.
 */
object WakeWordCommandBus {
    private val mutableCommands = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val commands: SharedFlow<String> = mutableCommands.asSharedFlow()

    fun emitCommand(command: String) {
        // Never suspends. With no collector the command is lost because there is no replay, and
        // once 8 commands are buffered further ones are dropped.
        mutableCommands.tryEmit(command)
    }
}
