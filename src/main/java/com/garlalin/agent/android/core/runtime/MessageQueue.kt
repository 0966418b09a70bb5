package com.garlalin.agent.android.core.runtime

/**
 * Outbound message queue with steer and follow-up messages.
 *
 * - **Steer**: only one steer message is kept (latest wins).
 * - **Follow-up**: multiple follow-ups are FIFO, capped at [maxFollowUpQueue];
 *   the oldest is dropped when the cap is reached.
 */
class MessageQueue(
    private val maxFollowUpQueue: Int = 50,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Follow-ups are oldest first; the steer message is kept apart and not counted against
    // maxFollowUpQueue.
    private val queue = ArrayDeque<QueuedMessage>()
    private var steerMessage: QueuedMessage? = null

    /** Set the steering message, replacing any pending one. */
    fun steer(content: String) {
        // A newer steer silently discards any unconsumed one.
        steerMessage = QueuedMessage(QueuedMessageType.STEER, content, now())
    }

    /** Enqueue a follow-up message. */
    fun followUp(content: String) {
        // With the default cap of 50, the 51st follow-up drops the oldest, so the size never
        // exceeds the cap when it is at least 1.
        if (queue.size >= maxFollowUpQueue) {
            queue.removeFirst()
        }
        queue.addLast(QueuedMessage(QueuedMessageType.FOLLOW_UP, content, now()))
    }

    /** Check if a steer message is pending. */
    fun hasSteering(): Boolean = steerMessage != null

    /** Consume and return the steer message, or null. */
    fun consumeSteer(): QueuedMessage? {
        // Read then null out, so each steer message is handed out at most once.
        val msg = steerMessage
        steerMessage = null
        return msg
    }

    /** Drain all follow-up messages and return them. */
    fun drainFollowUps(): List<QueuedMessage> {
        // Copy before clearing so the returned list keeps the drained messages.
        val messages = queue.toList()
        queue.clear()
        return messages
    }

    /** Check if there are any pending messages (steer or follow-up). */
    fun hasPending(): Boolean = steerMessage != null || queue.isNotEmpty()

    /** Clear all queued messages. */
    fun clear() {
        steerMessage = null
        queue.clear()
    }

    /** Number of pending messages, follow-ups plus a pending steer message. */
    val pendingCount: Int get() = queue.size + (if (steerMessage != null) 1 else 0)
}
