package com.garlalin.agent.android.runtime

/**
 * Hook 定义
 */
data class HookDefinition(
    val id: String,
    val name: String,
    val event: HookEvent,
    val priority: Int = 0,  // 优先级
    var isEnabled: Boolean = true,
    val source: HookSource = HookSource.USER
)
