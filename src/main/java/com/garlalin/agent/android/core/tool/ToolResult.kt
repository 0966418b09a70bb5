package com.garlalin.agent.android.core.tool

// ========================================================================
// Tool Execution Data Structures
// ========================================================================

/**
 * Tool 執行結果
 */
data class ToolResult(
    val content: String,
    val isError: Boolean,
    val images: List<ByteArray> = emptyList(),
    val files: List<FileAttachment> = emptyList(),
    val canvas: String? = null
)
