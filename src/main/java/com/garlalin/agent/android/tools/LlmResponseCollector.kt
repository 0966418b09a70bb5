/*
 * Collects streamed LLM output into the caller's StringBuilder, appending text chunks, ignoring
 * other non-error chunk kinds, and failing on error chunks.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.llm.LlmStreamChunk

import kotlinx.coroutines.flow.FlowCollector

internal class LlmResponseCollector(
    private val response: StringBuilder,
) : FlowCollector<LlmStreamChunk> {
    override suspend fun emit(value: LlmStreamChunk) {
        // An Error chunk throws IllegalStateException via error(), which stops the flow being
        // collected.
        when (value) {
            is LlmStreamChunk.Text -> response.append(value.text)
            is LlmStreamChunk.Error -> error(value.message)
            else -> Unit
        }
    }
}
