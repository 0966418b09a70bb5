/*
 * Keeps pending execution requests in a first-in, first-out deque behind a coroutine mutex, so
 * each suspending add, remove or read runs as one atomic step.
 */
package com.garlalin.agent.android.runtime

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProactiveExecutionQueue {
    private val mutex = Mutex()
    private val queue = ArrayDeque<RoutableExecutionRequest>()

    suspend fun enqueue(request: RoutableExecutionRequest) {
        mutex.withLock { queue.addLast(request) }
    }

    /**
     * Adds at the head, so the next dequeue returns this request before older ones.
     */
    suspend fun requeueFront(request: RoutableExecutionRequest) {
        mutex.withLock { queue.addFirst(request) }
    }

    suspend fun dequeue(): RoutableExecutionRequest? {
        // Returns null when the queue is empty.
        return mutex.withLock { queue.removeFirstOrNull() }
    }

    suspend fun isEmpty(): Boolean = mutex.withLock { queue.isEmpty() }

    suspend fun size(): Int = mutex.withLock { queue.size }

    suspend fun clear() {
        mutex.withLock { queue.clear() }
    }
}
