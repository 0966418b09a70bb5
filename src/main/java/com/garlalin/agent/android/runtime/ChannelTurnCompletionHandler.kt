package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.runtime.TurnCompletionHandler
import com.garlalin.agent.android.tools.ChannelAutoReplyDispatcher

/**
 * Runs the after-turn work for channel conversations once a turn has finished.
 */
internal class ChannelTurnCompletionHandler(
    private val channelAutoReplyDispatcher: ChannelAutoReplyDispatcher
) : TurnCompletionHandler {
    // Each step is isolated so a failure in one does not skip the other.
    override suspend fun onTurnCompleted(conversation: Conversation, assistantMessages: List<Message>) {
        // Counts the turn towards plan usage before any auto-reply is sent.
        runCatching { AppEnvironment.planUsageTrackerBacking.increment() }
        // A failure here is swallowed, so onTurnCompleted never throws to its caller.
        runCatching { channelAutoReplyDispatcher.dispatchAssistantMessages(conversation, assistantMessages) }
        // The agent stopped: the watchdog schedules its idle check for the chat it watches.
        runCatching { AppEnvironment.chatWatchdogBacking.agentDidStopProcessing(conversation.id) }
    }
}
