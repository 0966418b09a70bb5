package com.garlalin.agent.android.core.runtime

/**
 * `AgentService` 使用方入口：给定会话 id + 用户消息 + 事件回调，返回一个准备好的
 * AgentService 实例。
 */
fun interface AgentServiceFactory {
    /**
     * Each call returns a new service bound to one conversation, user message and event callback.
     */
    fun create(
        conversationId: String,
        userMessage: String,
        onEvent: (AgentEvent) -> Unit,
    ): AgentService
}
