/*
 * Keeps agent-to-agent messages in one in-memory list, capped at 500 with the oldest dropped
 * first. send appends, unread and history filter by agent, and markRead sets isRead on the stored
 * objects themselves, so later unread calls leave them out.
 */
package com.garlalin.agent.android.runtime

import java.util.UUID

class SessionMessenger {

    data class SessionMessage(
        val id: String = UUID.randomUUID().toString(),
        val fromAgentId: String,
        val toAgentId: String,
        val content: String,
        val timestampMs: Long = System.currentTimeMillis(),
        var isRead: Boolean = false,
    )

    private val inbox = mutableListOf<SessionMessage>()
    private val maxInboxSize = 500

    fun send(from: String, to: String, content: String) {
        inbox.add(SessionMessage(fromAgentId = from, toAgentId = to, content = content))
        // FIFO eviction
        if (inbox.size > maxInboxSize) {
            val excess = inbox.size - maxInboxSize
            // Each send adds one message, so excess is normally 1: at 501 entries only the oldest
            // goes.
            repeat(excess) { inbox.removeFirst() }
        }
    }

    fun unread(agentId: String): List<SessionMessage> =
        inbox.filter { it.toAgentId == agentId && !it.isRead }

    fun markRead(agentId: String) {
        inbox.filter { it.toAgentId == agentId }.forEach { it.isRead = true }
    }

    fun history(agentId: String): List<SessionMessage> =
        inbox.filter { it.fromAgentId == agentId || it.toAgentId == agentId }
            .sortedBy { it.timestampMs }

    /** Remove messages older than 1 hour */
    fun cleanup() {
        // The cutoff is now minus 3,600,000 ms, and messages are only removed when this is called.
        val cutoff = System.currentTimeMillis() - 60 * 60 * 1000L
        inbox.removeAll { it.timestampMs < cutoff }
    }
}
