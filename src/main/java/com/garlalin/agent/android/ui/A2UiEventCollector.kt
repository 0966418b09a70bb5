/*
 * Sends each A2UI event, formatted for the agent, into the currently active conversation, then
 * refreshes widgets.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.a2ui.A2UiEvent
import com.garlalin.agent.android.runtime.AppEnvironment
import kotlinx.coroutines.flow.FlowCollector

internal class A2UiEventCollector(
    private val viewModel: AppRootViewModel,
) : FlowCollector<A2UiEvent> {
    override suspend fun emit(event: A2UiEvent) {
        // With no active conversation, the event is dropped and widgets are not refreshed.
        val conversationId = viewModel.uiState.value.activeConversationId ?: return
        viewModel.runtime.sendMessage(conversationId, event.formatForAgent())
        AppEnvironment.refreshWidgets()
    }
}
