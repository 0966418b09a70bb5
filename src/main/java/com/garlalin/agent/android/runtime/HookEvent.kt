package com.garlalin.agent.android.runtime

/**
 * Hook 事件类型
 */
enum class HookEvent {
    /**
     * Constants are referenced by name; their declaration order has no meaning within this file.
     */
    AGENT_BOOTSTRAP,        // Agent 初始化
    AGENT_BEFORE_RUN,       // Agent 运行前
    AGENT_AFTER_RUN,        // Agent 运行后
    SESSION_CREATE,         // 会话创建
    SESSION_DELETE,          // 会话删除
    TOOL_BEFORE_EXECUTE,     // 工具执行前
    TOOL_AFTER_EXECUTE,      // 工具执行后
    MEMORY_FLUSH,           // 记忆刷新
    MESSAGE_RECEIVED,        // 收到消息
    MESSAGE_SENT              // 发送消息
}
