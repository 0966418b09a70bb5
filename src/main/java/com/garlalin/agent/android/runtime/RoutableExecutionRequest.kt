/*
 * Carries one request to be routed, with a random UUID string as id and wall-clock creation time
 * filled in when not given.
 */
package com.garlalin.agent.android.runtime

import java.util.UUID

data class RoutableExecutionRequest(
    val id: String = UUID.randomUUID().toString(),
    val kind: Kind,
    val target: ProactiveTarget,
    val targetConversationId: String? = null,
    val createdAtMs: Long = System.currentTimeMillis(),
) {
    /**
     * Sealed, so a `when` over Kind can cover both variants without an else branch.
     */
    sealed class Kind {
        data class ProactiveAlert(
            val toolName: String,
            val alertText: String,
            val instructions: String? = null,
        ) : Kind()

        data class ScheduledTask(
            val taskId: String,
            val title: String,
            val instructions: String,
        ) : Kind()
    }
}
