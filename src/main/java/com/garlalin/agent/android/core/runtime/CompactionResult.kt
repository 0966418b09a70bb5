/*
 * Returned by ContextManager.compact with the resulting messages, a drop count, and whether a
 * summary was added.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.llm.LlmMessage

data class CompactionResult(
    val messages: List<LlmMessage>,
    val droppedMessageCount: Int,
    val summaryGenerated: Boolean,
)
