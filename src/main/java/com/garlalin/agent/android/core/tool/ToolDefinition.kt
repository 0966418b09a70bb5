package com.garlalin.agent.android.core.tool

/**
 * Tool 定義（對應 OpenAI/Anthropic function calling 格式）
 */
data class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: ToolParameters
)
