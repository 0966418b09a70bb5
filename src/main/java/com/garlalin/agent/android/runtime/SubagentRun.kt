package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

/**
 * Represents a single subagent execution run.
 * Tracks the full lifecycle: spawn → execute → result.
 */
@Serializable
data class SubagentRun(
    val id: String,
    val parentAgentId: String,
    val agentId: String,
    val task: String,
    val complexity: String,
    var status: SubagentStatus = SubagentStatus.RUNNING,
    val startedAtMs: Long = System.currentTimeMillis(),
    var completedAtMs: Long? = null,
    var result: String? = null,
    var error: String? = null,
    var iterations: Int = 0,
    var label: String? = null,
    /** The child conversation ID used for this session. */
    var childConversationId: String? = null,
    /** Parent conversation ID for subagent tree tracking. */
    var parentConversationId: String? = null,
    /** Cleanup policy after completion, "keep" by default. */
    var cleanup: String = "keep",
    /** Timeout in seconds. */
    var timeoutSeconds: Int = 300,
    /** Whether result was delivered to parent. */
    var announceDelivered: Boolean = false
) {
    /**
     * Null until completedAtMs is set; otherwise it is the elapsed milliseconds since startedAtMs.
     */
    val durationMs: Long?
        get() = completedAtMs?.let { it - startedAtMs }

    val durationDescription: String
        get() {
            // A null completion time means the run is still in progress, so the text is
            // "running..." and no seconds are computed.
            val d = durationMs ?: return "running..."
            // Integer division truncates toward zero, so 1999 ms gives 1s and 125400 ms gives "2m
            // 5s".
            val seconds = d / 1000
            return when {
                // Covers the whole-second count of zero, including a negative duration when
                // completedAtMs is earlier than startedAtMs.
                seconds < 1 -> "<1s"
                seconds < 60 -> "${seconds}s"
                else -> "${seconds / 60}m ${seconds % 60}s"
            }
        }
}
