package com.garlalin.agent.android.core.runtime

// === 常量 ===

/** 单次 iteration 超过 600 秒触发 watchdog 超时 */
private const val WATCHDOG_TIMEOUT_MS: Long = 600_000

/** 全局 iteration 上限 */
private const val MAX_ITERATIONS: Int = 200

/** 单次 iteration 最大尝试次数 */
private const val MAX_ITERATION_ATTEMPTS: Int = 3

/** 连续错误上限 */
private const val MAX_CONSECUTIVE_ERRORS: Int = 5

/** todo 提醒间隔 */
private const val TODO_NAG_INTERVAL: Int = 3

/** todo 自动续跑次数上限 */
private const val MAX_TODO_AUTO_CONTINUES: Int = 20
