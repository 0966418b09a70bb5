/*
 * Runs alongside an iteration and, after the delay, sets both the watchdog flag and the service
 * abort flag, which the chunk collector turns into WatchdogTimeoutException at the next chunk.
 */
package com.garlalin.agent.android.core.runtime

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** 单次 iteration 超过 600 秒后标记 watchdog 触发并中止 service。 */
internal suspend fun watchdogTimeout(watchdogFired: AtomicBoolean, service: AgentService, iteration: Int, attemptNum: Ref.IntRef) {
    delay(600_000L)
    watchdogFired.set(true)
    service.aborted = true
    System.err.println("AgentService [iter=${iteration}] watchdog: 600s timeout (attempt ${attemptNum.element + 1}/3)")
}
