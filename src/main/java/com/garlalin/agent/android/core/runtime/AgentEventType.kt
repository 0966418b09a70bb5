/*
 * Kinds of agent event: streamed output, tool call bounds, turn end, failure and abort.
 */
package com.garlalin.agent.android.core.runtime

enum class AgentEventType {
    STREAMING_TEXT,
    STREAMING_THINKING,
    TOOL_CALL_START,
    TOOL_CALL_END,
    TURN_COMPLETE,
    ERROR,
    ABORTED,
}
