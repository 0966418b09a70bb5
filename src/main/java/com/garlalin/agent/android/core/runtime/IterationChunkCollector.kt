/*
 * Consumes one streamed LLM response and writes into holders the caller owns: the appended text,
 * the tool calls by id, and the last usage seen. Text and thinking pieces are also forwarded as
 * streaming events. Every chunk first checks the abort and watchdog flags, so cancellation takes
 * effect at the next chunk.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.llm.TokenUsage
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * 流式接收循环：每个 chunk 进来判断取消 → 累积文本 / 工具调用 / usage / 抛异常。
 */
internal class IterationChunkCollector(
    private val service: AgentService,
    private val watchdogFired: AtomicBoolean,
    private val responseText: Ref.ObjectRef<String>,
    private val toolCalls: MutableMap<String, ToolCallRequest>,
    private val turnUsage: Ref.ObjectRef<TokenUsage?>,
    private val iteration: Int,
) : FlowCollector<LlmStreamChunk> {
    override suspend fun emit(chunk: LlmStreamChunk) {
        // The watchdog also sets aborted, so this check makes a timeout surface as
        // WatchdogTimeoutException rather than an abort.
        if (service.aborted && !watchdogFired.get()) throw AgentService.AgentAbortedException
        if (watchdogFired.get()) throw AgentService.WatchdogTimeoutException
        when (chunk) {
            is LlmStreamChunk.Text -> {
                responseText.element = responseText.element + chunk.text
                service.onEvent(AgentEvent(AgentEventType.STREAMING_TEXT, text = chunk.text))
            }
            is LlmStreamChunk.Thinking -> {
                service.onEvent(AgentEvent(AgentEventType.STREAMING_THINKING, text = chunk.text))
            }
            is LlmStreamChunk.ToolCall -> {
                // A blank id gets a generated one, so iteration 2 with one call already stored
                // gives tool_2_2.
                val callId = chunk.id.ifBlank { "tool_${iteration}_${toolCalls.size + 1}" }
                val existing = toolCalls[callId]
                // A nameless chunk for a known id is a continuation, and its argument fragment is
                // appended; a named chunk restarts the call.
                toolCalls[callId] = if (existing != null && chunk.name.isBlank()) {
                    existing.copy(
                        arguments = existing.arguments + chunk.arguments,
                    )
                } else {
                    ToolCallRequest(
                        id = callId,
                        name = chunk.name.ifBlank { existing?.name.orEmpty() },
                        arguments = chunk.arguments,
                    )
                }
            }
            is LlmStreamChunk.Done -> {
                // A later Done overwrites the earlier usage.
                turnUsage.element = chunk.usage
            }
            is LlmStreamChunk.Error -> {
                throw IllegalStateException(chunk.message)
            }
        }
    }
}
