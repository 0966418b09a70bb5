package com.garlalin.agent.android.runtime

/**
 * Hook 执行上下文
 */
data class HookContext(
    val event: HookEvent,
    val agentId: String,
    var conversationId: String? = null,
    var systemPrompt: String? = null,
    var toolName: String? = null,
    var toolArguments: Map<String, Any?>? = null,
    val metadata: MutableMap<String, String?> = mutableMapOf()
)
