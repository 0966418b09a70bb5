package com.garlalin.agent.android.core.runtime

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * ExecutionLaneManager - lane-based concurrency control.
 *
 * Work is grouped into lanes by [LaneType]. Each lane has its own capacity;
 * callers beyond that capacity wait in a per-lane queue until a slot is released.
 *
 * Lane types: see [LaneType] (MAIN, CRON, SUBAGENT, NESTED).
 *
 * Features:
 * - Per-lane waiter queues
 * - Configurable capacity per lane
 * - Lane statistics (active, waiting, capacity)
 */
class ExecutionLaneManager {
    private var capacityConfig = LaneCapacityConfig()
    private val mutex = Mutex()
    private val activeCounts = mutableMapOf<LaneType, Int>()
    private val waiters = mutableMapOf<LaneType, ArrayDeque<Continuation<Unit>>>()
    private val generations = mutableMapOf<LaneType, Int>()

    /**
     * Configure capacity limits per lane.
     */
    fun configure(config: LaneCapacityConfig) {
        // Applies to later capacity checks only; a lower limit does not evict slots already held,
        // so active can exceed the new capacity until enough releases occur.
        capacityConfig = config
    }

    private fun maxConcurrent(lane: LaneType): Int = capacityConfig.capacity(lane)

    /**
     * Acquire a lane slot. Suspends if lane is at capacity.
     * Returns a token that must be released when done.
     */
    suspend fun acquire(lane: LaneType): LaneToken {

        mutex.lock()
        val generation = generations[lane] ?: 0
        val active = activeCounts[lane] ?: 0
        if (active < maxConcurrent(lane)) {
            activeCounts[lane] = active + 1
            mutex.unlock()
            return LaneToken(lane, generation)
        }

        // The waiter is enqueued while the mutex is still held from the capacity check, and the
        // mutex is released only once the waiter is queued.
        try {
            // Wait for a slot
            suspendCoroutine<Unit> { cont ->
                waiters.getOrPut(lane) { ArrayDeque() }.addLast(cont)
                mutex.unlock()
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Generation cleared — return invalid token
            return LaneToken(lane, (generations[lane] ?: 0) - 1)
        }
        // A woken waiter was handed its slot by release, which kept it counted, so no other
        // caller can take the same slot.
        return LaneToken(lane, generation)
    }

    /**
     * Release a lane slot if the token is still valid.
     * If clearLane() was called since token acquisition, the generation mismatch
     * means the reset already handled the count — do NOT decrement again.
     *
     * @return true if released, false if token was stale (ignored).
     */
    suspend fun release(token: LaneToken): Boolean {
        mutex.withLock {
            val currentGen = generations[token.lane] ?: 0
            // A token from before clearLane never decrements, since the clear already set the
            // count to zero.
            if (token.generation != currentGen) {
                // Stale token — clearLane() already reset the count
                return false
            }
            val active = activeCounts[token.lane] ?: 0
            if (active > 0) {
                activeCounts[token.lane] = active - 1
            } else {
                return false // already released
            }
            // Wake next waiter if any
            val waiter = waiters[token.lane]?.removeFirstOrNull()
            // The slot is handed to the oldest waiter; the count is kept for it, and acquire does
            // not increment again.
            if (waiter != null) {
                activeCounts[token.lane] = active
                waiter.resume(Unit)
            }
            return true
        }
    }

    /**
     * Release a lane slot directly (without token generation check).
     */
    suspend fun release(lane: LaneType): Boolean {
        // Without a generation check this can decrement a slot owned by a token from a newer
        // generation.
        mutex.withLock {
            val active = activeCounts[lane] ?: 0
            if (active > 0) {
                activeCounts[lane] = active - 1
            } else {
                return false
            }
            val waiter = waiters[lane]?.removeFirstOrNull()
            if (waiter != null) {
                activeCounts[lane] = active
                waiter.resume(Unit)
            }
            return true
        }
    }

    /**
     * Clear all waiters for a lane.
     * Bumps generation so all existing tokens for this lane become invalid.
     * Waiters are rejected via CancellationException so they never consume a slot.
     */
    suspend fun clearLane(lane: LaneType) {
        mutex.withLock {
            // Bumping the generation first makes every outstanding token stale, so their later
            // release calls return false instead of decrementing the freshly zeroed count.
            generations[lane] = (generations[lane] ?: 0) + 1
            activeCounts[lane] = 0
            waiters[lane]?.let { queue ->
                while (queue.isNotEmpty()) {
                    val cont = queue.removeFirst()
                    // The rejected waiter catches this in acquire and gets a token one generation
                    // behind, which release ignores and isValid reports as invalid.
                    cont.resumeWithException(kotlinx.coroutines.CancellationException("Lane cleared"))
                }
            }
        }
    }

    /**
     * Check if a token is still valid (not from a cleared generation).
     */
    fun isValid(token: LaneToken): Boolean = token.generation == (generations[token.lane] ?: 0)

    /**
     * Execute a block within a lane, automatically acquiring and releasing.
     */
    suspend fun <T> withLane(lane: LaneType, block: suspend () -> T): T {
        val token = acquire(lane)
        // A waiter rejected by clearLane or reset holds no slot, so its block does not run.
        if (!isValid(token)) throw kotlinx.coroutines.CancellationException("Lane cleared")
        return try {
            block()
        } finally {
            // Runs even when block throws or is cancelled; for a stale token this is a no-op
            // returning false.
            release(token)
        }
    }

    /**
     * Get active count for a lane.
     */
    fun activeCount(lane: LaneType): Int = activeCounts[lane] ?: 0

    /**
     * Check if a lane has capacity for immediate execution.
     */
    fun hasCapacity(lane: LaneType): Boolean {
        // Unlocked read; a true result does not reserve a slot, so a following acquire may still
        // suspend.
        val active = activeCounts[lane] ?: 0
        return active < maxConcurrent(lane)
    }

    /**
     * Get waiting count for a lane.
     */
    fun waitingCount(lane: LaneType): Int {
        return waiters[lane]?.size ?: 0
    }

    /**
     * Get stats for a lane.
     */
    fun stats(lane: LaneType): LaneStats = LaneStats(
        laneType = lane,
        active = activeCounts[lane] ?: 0,
        waiting = waiters[lane]?.size ?: 0,
        maxConcurrent = maxConcurrent(lane),
    )

    /**
     * Get stats for all lanes.
     */
    fun allStats(): List<LaneStats> = LaneType.entries.map { stats(it) }

    /**
     * Reset all lanes, rejecting every waiter.
     */
    suspend fun reset() {
        mutex.withLock {
            // Generations are bumped here, so tokens taken before the reset become stale and
            // cannot decrement counts that new acquirers raise afterwards.
            LaneType.entries.forEach { generations[it] = (generations[it] ?: 0) + 1 }
            activeCounts.clear()
            waiters.values.forEach { queue ->
                while (queue.isNotEmpty()) {
                    // Every waiter is resumed with CancellationException, so each gets a token one
                    // generation behind and later releases of it are ignored.
                    queue.removeFirst().resumeWithException(kotlinx.coroutines.CancellationException("Reset"))
                }
            }
            waiters.clear()
        }
    }

}
