package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.llm.LlmContentBlock
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.TokenUsage
import com.garlalin.agent.android.core.llm.createLlmMessage
import com.garlalin.agent.android.core.llm.getTextFromLlmMessage
import com.garlalin.agent.android.core.tool.ToolResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.pow

/**
 * The agentic loop.
 *
 * Calls LLM → executes tools → loops until the model produces a final text response.
 */
class AgentService(
    private val llmService: LlmService,
    private val toolExecutor: ToolExecutorContract,
    private val contextManager: ContextManager = ContextManager(ContextManagerOptions(maxContextTokens = llmService.maxContextTokens)),
    private val config: AgentConfig = AgentConfig(),
    private val systemPrompt: String = "",
    private val model: String? = null,
    internal val onEvent: (AgentEvent) -> Unit = {},
    private val textSanitizer: ((String) -> String)? = null,
    private val toolResultTruncator: ((List<LlmMessage>) -> List<LlmMessage>)? = null,
    /** Returns the number of pending todos for the given conversationId. */
    val todoChecker: ((String) -> Int)? = null,
    val todoClearer: ((String) -> Unit)? = null,
    /** Returns a formatted list of pending todos so the model knows what to continue with */
    val todoFormatter: ((String) -> String)? = null,
    /** The turn's thinking parameters for the provider in use (ThinkingLevelManager.thinkingParameters). */
    private val thinking: Map<String, Any>? = null,
) {
    // Volatile because abort() and the watchdog coroutine can write it while the loop reads it.
    // Every retry path resets it to false, and so does each new sendMessage call.
    @Volatile
    internal var aborted = false

    /**
     * Process a user message through the full agentic loop.
     */
    suspend fun sendMessage(userMessage: String, userContent: List<LlmContentBlock>? = null, conversationHistory: List<LlmMessage> = emptyList(), conversationId: String? = null): AgentTurnResult {
        // Clears any abort left over from a previous turn, so an abort() issued before this call
        // has no effect.
        aborted = false
        val messages = conversationHistory.toMutableList()
        val user = if (userContent.isNullOrEmpty()) createLlmMessage(LlmRole.USER, userMessage) else LlmMessage(role = LlmRole.USER, content = userContent)
        messages.add(user)
        val rawToolResults = mutableMapOf<String, ToolResult>()

        var totalUsage = TokenUsage()
        var todoAutoContinues = 0
        val maxTodoAutoContinues = MAX_TODO_AUTO_CONTINUES

        // The same messages list and rawToolResults map are passed to every run, so tool results
        // and history build up across auto-continues.
        var result = runAgentLoop(messages, totalUsage, rawToolResults, conversationId, userMessage)
        totalUsage = result.usage

        // Todo auto-continue loop: if todos remain after the agent loop ends, auto-continue.
        while (!aborted && todoChecker != null && conversationId != null) {
            val remaining = runCatching { todoChecker!!.invoke(conversationId) }.getOrDefault(0)
            if (remaining <= 0) {
                runCatching { todoClearer?.invoke(conversationId) }
                break
            }
            if (todoAutoContinues >= maxTodoAutoContinues) {
                System.err.println("AgentService todoLoop: max auto-continues ($maxTodoAutoContinues) reached, stopping")
                runCatching { todoClearer?.invoke(conversationId) }
                break
            }
            todoAutoContinues++
            val todoList = runCatching { todoFormatter?.invoke(conversationId) }.getOrDefault("$remaining items pending") ?: "$remaining items pending"
            System.err.println("AgentService todoLoop: $remaining items remaining (continue #$todoAutoContinues), auto-continuing")
            // Added as a USER message so the next runAgentLoop sees it as fresh input.
            messages.add(LlmMessage(role = LlmRole.USER, content = listOf(
                LlmContentBlock.Text(
                    "[system: You have $remaining uncompleted todo items. Continue working.\n" +
                    "$todoList\n\n" +
                    "Use todo(action: \"update\", item_id: \"N\", status: \"completed\") to mark items done as you complete them.]"
                )
            )))
            result = runAgentLoop(messages, totalUsage, rawToolResults, conversationId, userMessage)
            totalUsage = result.usage
        }

        // The response comes from this turn's own messages, so a failed turn never answers with an earlier turn's reply.
        val lastAssistant = messages.drop(messages.indexOfLast { it === user } + 1).lastOrNull { it.role == LlmRole.ASSISTANT }
        val responseText = lastAssistant?.let { getTextFromLlmMessage(it) } ?: ""

        // Checked again after the loops, so it reports true when the auto-continue cap was reached
        // with items still pending. When the cleared state takes effect depends on the injected
        // callbacks.
        val hasPendingWork = if (todoChecker != null && conversationId != null) {
            runCatching { todoChecker!!.invoke(conversationId) > 0 }.getOrDefault(false)
        } else false

        // The response and the pending flag are built here rather than taken from runAgentLoop's
        // result, whose response can come from an earlier turn.
        return AgentTurnResult(
            response = responseText,
            messages = messages,
            usage = totalUsage,
            toolResultsByCallId = rawToolResults.toMap(),
            hasPendingTodos = hasPendingWork,
        )
    }

    /**
     * Abort the currently running stream.
     */
    fun abort() {
        // Only sets the flag. The loop notices it at its next check, and runIterationWithWatchdog
        // notices it before each attempt.
        aborted = true
    }

    private fun stripThinkingTags(text: String): String {
        // A supplied sanitizer fully replaces the regex path. The default removes paired tags
        // non-greedily across newlines and trims, so "<think>x</think> Hi" becomes "Hi". The
        // opening and closing names need not match.
        return textSanitizer?.invoke(text)
            ?: Regex("<(?:thinking|think|thought|antthinking)>[\\s\\S]*?</(?:thinking|think|thought|antthinking)>")
                .replace(text, "")
                .trim()
    }

    private fun enrichToolCallsWithConversationId(
        toolCalls: Collection<ToolCallRequest>,
        conversationId: String?,
    ): List<ToolCallRequest> {
        // With no usable id the calls go out unchanged.
        if (conversationId.isNullOrBlank()) return toolCalls.toList()
        // Only the copies sent to the executor get the id. The assistant message keeps the
        // arguments as the model produced them.
        return toolCalls.map { call -> call.copy(arguments = injectConversationId(call.arguments, conversationId)) }
    }

    private fun injectConversationId(arguments: String, conversationId: String): String {
        val trimmed = arguments.trim()
        // An empty or "{}" payload becomes a fresh object holding only the id.
        if (trimmed.isEmpty() || trimmed == "{}") {
            return """{"_conversation_id":"${escapeJsonString(conversationId)}"}"""
        }
        // Already has it — don't overwrite
        if (Regex("\"_conversation_id\"\\s*:").containsMatchIn(trimmed)) return trimmed
        // Merge into the existing object
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            // A textual merge with no JSON parsing: {"a":1} with id c1 becomes
            // {"a":1,"_conversation_id":"c1"}. A payload that is not brace-wrapped, such as an
            // array, is returned trimmed and unchanged.
            val inner = trimmed.removePrefix("{").removeSuffix("}").trim()
            val separator = if (inner.isEmpty()) "" else ","
            return "{${inner}${separator}\"_conversation_id\":\"${escapeJsonString(conversationId)}\"}"
        }
        return trimmed
    }

    // Escapes the characters that JSON requires or that commonly appear in ids, so the id can be
    // placed inside a quoted string literal.
    private fun escapeJsonString(value: String): String {
        val sb = StringBuilder(value.length + 8)
        for (ch in value) {
            when (ch) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\b' -> sb.append("\\b")
                '\u000c' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    private fun buildToolResultText(result: ToolResult): String {
        // With no files and no images the raw content is returned as is, so a canvas note appears
        // only alongside files or images.
        if (result.files.isEmpty() && result.images.isEmpty()) return result.content
        // Example: content "ok", one file a.txt and two images give "ok\n\nFiles:\n-
        // a.txt\n\nGenerated images: 2". The blank-line separators are skipped while nothing has
        // been written yet.
        val text = buildString {
            append(result.content)
            if (!result.canvas.isNullOrBlank()) {
                if (isNotEmpty()) append("\n\n")
                append("Canvas UI attached.")
            }
            if (result.files.isNotEmpty()) {
                if (isNotEmpty()) append("\n\n")
                append("Files:")
                for (file in result.files) {
                    append("\n- ")
                    append(file.path)
                }
            }
            if (result.images.isNotEmpty()) {
                if (isNotEmpty()) append("\n\n")
                append("Generated images: ")
                append(result.images.size)
            }
        }.trim()
        return text
    }

    // Control-flow signals. runIterationWithWatchdog catches them and maps them to Aborted or to a
    // watchdog retry.
    internal data object AgentAbortedException : RuntimeException()
    internal data object WatchdogTimeoutException : RuntimeException()

    // Runs one pass of model calls and tool execution on the caller's list. It returns when the
    // model finishes, or when an abort, repeated errors, watchdog exhaustion or the iteration cap
    // stops it.
    private suspend fun runAgentLoop(
        messages: MutableList<LlmMessage>,
        usage: TokenUsage,
        rawToolResults: MutableMap<String, ToolResult>,
        conversationId: String?,
        userMessage: String,
    ): AgentTurnResult {
        var iteration = 0
        var consecutiveErrors = 0
        /**
         * Shared by all three nudge kinds and reset to 0 on every tool round, so the limits below
         * count nudges since the last tool use.
         */
        var autoContinueCount = 0
        var totalToolCalls = 0
        var roundsSinceTodoCall = 0
        var totalUsage = usage
        val maxContinueAttempts = 4
        /**
         * The configured limit can only lower the hard cap of 200.
         */
        val maxIterations = minOf(MAX_ITERATIONS, config.maxToolIterations)

        toolExecutor.prepareForTurn(userMessage = userMessage, conversationId = conversationId)

        while (iteration < maxIterations) {
            if (aborted) {
                onEvent(AgentEvent(AgentEventType.ABORTED))
                break
            }
            iteration++

            if (contextManager.isOverBudget(messages, systemPrompt)) {
                // Compacts before the call when the estimate is already over budget, rather than
                // waiting for the provider to reject the request.
                val compacted = contextManager.compact(messages.toList(), systemPrompt)
                messages.clear()
                messages.addAll(compacted.messages)
            }

            // Remind agent to update todo if 3+ rounds without todo call
            val todoC = todoChecker
            if (roundsSinceTodoCall >= 3 && todoC != null && conversationId != null) {
                val pending = runCatching { todoC.invoke(conversationId) }.getOrDefault(0)
                if (pending > 0) {
                    roundsSinceTodoCall = 0
                    messages.add(LlmMessage(role = LlmRole.SYSTEM, content = listOf(
                        LlmContentBlock.Text("[reminder: Update your todo list. Call todo(action: \"list\") to review, then mark completed items.]")
                    )))
                }
            }

            // The outcome is Success only when the stream completed. Every other outcome is
            // handled in the when below.
            val outcome = runIterationWithWatchdog(iteration, messages, conversationId)

            when (outcome) {
                is IterationOutcome.Aborted -> {
                    onEvent(AgentEvent(AgentEventType.ABORTED))
                    break
                }
                is IterationOutcome.Error -> {
                    consecutiveErrors++
                    onEvent(AgentEvent(AgentEventType.ERROR, error = outcome.message))
                    // Errors leave messages unchanged, so the next iteration resends the same
                    // request. Five errors in a row, counted with overflows and reset only by a
                    // tool round, end the loop.
                    if (consecutiveErrors < MAX_CONSECUTIVE_ERRORS) continue
                    break
                }
                is IterationOutcome.ContextOverflow -> {
                    consecutiveErrors++
                    val compacted = contextManager.compact(messages, systemPrompt)
                    messages.clear()
                    messages.addAll(compacted.messages)
                    if (consecutiveErrors < MAX_CONSECUTIVE_ERRORS) continue
                    break
                }
                is IterationOutcome.WatchdogExhausted -> {
                    // No further iterations are tried once every watchdog attempt has failed.
                    System.err.println("AgentService [iter=$iteration] watchdog: max retries exhausted")
                    break
                }
                is IterationOutcome.Success -> {
                    // Handled below
                }
            }

            // Only Success reaches this point. The else branch just satisfies the compiler.
            val (responseText, toolCalls, turnUsage) = when (outcome) {
                is IterationOutcome.Success -> Triple(outcome.responseText, outcome.toolCalls, outcome.turnUsage)
                else -> break
            }

            // A null usage means the provider reported none, and the totals stay unchanged.
            if (turnUsage != null) {
                totalUsage = totalUsage.copy(
                    inputTokens = totalUsage.inputTokens + turnUsage.inputTokens,
                    outputTokens = totalUsage.outputTokens + turnUsage.outputTokens,
                    cacheReadTokens = totalUsage.cacheReadTokens + turnUsage.cacheReadTokens,
                    cacheWriteTokens = totalUsage.cacheWriteTokens + turnUsage.cacheWriteTokens,
                )
            }

            val assistantContent = mutableListOf<LlmContentBlock>()
            // Thinking tags are stripped only from stored text. The log and the nudge checks below
            // use the raw responseText.
            if (responseText.isNotBlank()) {
                assistantContent.add(LlmContentBlock.Text(stripThinkingTags(responseText)))
            }
            // Tool calls follow the text in the order the stream produced them, as kept by the
            // LinkedHashMap.
            for (tc in toolCalls.values) {
                assistantContent.add(LlmContentBlock.ToolCall(id = tc.id, name = tc.name, arguments = tc.arguments))
            }
            // An empty reply with no tool calls adds no assistant message.
            if (assistantContent.isNotEmpty()) {
                messages.add(LlmMessage(role = LlmRole.ASSISTANT, content = assistantContent))
            }

            System.err.println("AgentService [iter=$iteration] ← LLM: text=${responseText.take(100)}, toolCalls=${toolCalls.size}")

            if (toolCalls.isNotEmpty()) {
                // A tool round counts as progress, clearing both the error streak and the nudge
                // budget.
                consecutiveErrors = 0
                autoContinueCount = 0
                totalToolCalls += toolCalls.size

                // Track todo calls for reminder logic
                val usedTodo = toolCalls.values.any { it.name == "todo" }
                if (usedTodo) roundsSinceTodoCall = 0 else roundsSinceTodoCall++

                for (call in toolCalls.values) {
                    onEvent(AgentEvent(AgentEventType.TOOL_CALL_START, toolName = call.name, toolCallId = call.id))
                }

                for (call in toolCalls.values) {
                    System.err.println("AgentService [iter=$iteration] → TOOL: ${call.name}(${call.arguments.take(100)})")
                }

                val enrichedToolCalls = enrichToolCallsWithConversationId(toolCalls.values, conversationId)
                // Results are matched back to calls through execution.call.id rather than by
                // position.
                val batchResults = toolExecutor.executeParallel(enrichedToolCalls)

                for (execution in batchResults) {
                    System.err.println("AgentService [iter=$iteration] ← TOOL ${execution.call.name}: error=${execution.result.isError}, content=${execution.result.content.take(100)}")
                    // Keyed by call id across all iterations and auto-continues, so a repeated id
                    // replaces the earlier result.
                    rawToolResults[execution.call.id] = execution.result
                    val resultContent = buildToolResultText(execution.result)
                    // One TOOL message per result, linked to its assistant tool-call block by id.
                    messages.add(LlmMessage(
                        role = LlmRole.TOOL,
                        content = listOf(LlmContentBlock.ToolResult(id = execution.call.id, content = resultContent, isError = execution.result.isError)),
                        toolCallId = execution.call.id,
                    ))

                    onEvent(AgentEvent(AgentEventType.TOOL_CALL_END, toolName = execution.call.name, toolCallId = execution.call.id))
                }

                // Always asks the model again after tools, so it can react to their results.
                continue
            }

            // No tool calls — empty response after tool work: nudge once
            if (autoContinueCount < 1 && iteration > 1 && totalToolCalls > 0 && responseText.isBlank()) {
                autoContinueCount++
                System.err.println("AgentService [iter=$iteration] NUDGE: empty response after $totalToolCalls tools, auto-continue")
                messages.add(LlmMessage(
                    role = LlmRole.SYSTEM,
                    content = listOf(
                        LlmContentBlock.Text("[continue working on the task, call tools as needed]")
                    ),
                ))
                continue
            }

            // The model stopped while todo items are still pending
            val nudgeChecker = todoChecker
            // Allowed while at most two nudges have been used, for example after the empty-reply
            // nudge. Unlike the other checker calls, this one has no runCatching, so an exception
            // from it propagates out of sendMessage.
            if (autoContinueCount < 3 && nudgeChecker != null && conversationId != null) {
                val pending = nudgeChecker.invoke(conversationId)
                if (pending > 0) {
                    autoContinueCount++
                    System.err.println("AgentService [iter=$iteration] NUDGE: $pending pending todos, auto-continue")
                    messages.add(LlmMessage(
                        role = LlmRole.SYSTEM,
                        content = listOf(
                            LlmContentBlock.Text("[You stopped but there are $pending uncompleted todo items. Continue working. Call tools to complete remaining items.]")
                        ),
                    ))
                    continue
                }
            }

            // The model announced an action ("Сейчас посмотрю", "Let me check") but called no tool
            if (autoContinueCount < maxContinueAttempts && responseText.isNotBlank() && looksLikeActionPromise(responseText)) {
                autoContinueCount++
                System.err.println("AgentService [iter=$iteration] NUDGE: action promise detected, auto-continue")
                // Drop the narrating assistant message before nudging
                if (messages.isNotEmpty() && messages.last().role == LlmRole.ASSISTANT) {
                    // Removes the narration so the history keeps only the nudge, not the
                    // unfulfilled promise.
                    messages.removeAt(messages.lastIndex)
                }
                messages.add(LlmMessage(
                    role = LlmRole.SYSTEM,
                    content = listOf(
                        LlmContentBlock.Text("[You just said you would do something but didn't call any tool. STOP TALKING. Call the appropriate tool NOW. Do not narrate — act.]")
                    ),
                ))
                continue
            }

            // Emitted only on a normal finish. Exits through the iteration cap, errors or the
            // watchdog send no TURN_COMPLETE.
            onEvent(AgentEvent(AgentEventType.TURN_COMPLETE, usage = totalUsage))
            break
        } // end while

        /**
         * Searches the whole list, which can include earlier turns. sendMessage computes its own
         * response instead of using this one.
         */
        val lastAssistant = messages.lastOrNull { it.role == LlmRole.ASSISTANT }
        val response = lastAssistant?.let { getTextFromLlmMessage(it) } ?: ""

        return AgentTurnResult(
            response = response,
            messages = messages,
            usage = totalUsage,
            toolResultsByCallId = rawToolResults.toMap(),
        )
    }

    // One value per iteration attempt result, keeping exception handling out of runAgentLoop.
    private sealed interface IterationOutcome {
        data class Success(
            val responseText: String,
            val toolCalls: LinkedHashMap<String, ToolCallRequest>,
            val turnUsage: TokenUsage?,
        ) : IterationOutcome
        data object Aborted : IterationOutcome
        data object ContextOverflow : IterationOutcome
        data object WatchdogExhausted : IterationOutcome
        data class Error(val message: String) : IterationOutcome
    }

    // Makes up to MAX_ITERATION_ATTEMPTS (3) streaming attempts for one iteration. coroutineScope
    // makes the watchdog a child that must be cancelled, or the scope would wait out its delay
    // before returning.
    private suspend fun runIterationWithWatchdog(
        iteration: Int,
        messages: List<LlmMessage>,
        conversationId: String?,
    ): IterationOutcome = coroutineScope {
        var attemptNum = 0
        val maxWatchdogRetries = MAX_ITERATION_ATTEMPTS

        while (attemptNum < maxWatchdogRetries) {
            // Checked before each attempt, so both a user abort and a watchdog abort not yet reset
            // stop here.
            if (aborted) return@coroutineScope IterationOutcome.Aborted

            // Backoff before retry (skip on first attempt)
            if (attemptNum > 0) {
                // attemptNum 1 waits 2^0 = 1 s and attemptNum 2 waits 2 s. The 8 s cap is reached
                // only if the attempt limit is raised.
                val backoffSec = minOf(2.0.pow(attemptNum - 1).toLong(), 8L)
                System.err.println("AgentService [iter=$iteration] retrying (attempt ${attemptNum + 1}/$maxWatchdogRetries) after ${backoffSec * 1000}ms backoff")
                delay(backoffSec * 1000)
            }

            val watchdogFired = AtomicBoolean(false)
            var watchdogJob: Job? = null

            try {
                // The truncator shapes only the copy sent to the model. The stored history keeps
                // the full tool results.
                val messagesForLlm = toolResultTruncator?.invoke(messages) ?: messages
                System.err.println("AgentService [iter=$iteration] → LLM: ${messagesForLlm.size} messages, tools=${toolExecutor.definitions.size}")
                // Mutable holders that the chunk collector fills during streaming and that are
                // read after collect returns.
                val responseText = Ref.ObjectRef<String>().apply { element = "" }
                val toolCalls = linkedMapOf<String, ToolCallRequest>()
                val turnUsage = Ref.ObjectRef<TokenUsage?>()

                // Stream watchdog: when it fires, the stream is aborted and the attempt retried
                watchdogJob = launch {
                    delay(300_000L)
                    // getAndSet makes the timer act only once per attempt. Setting aborted is what
                    // reaches the collector, which holds a reference to this service.
                    if (!watchdogFired.getAndSet(true)) {
                        System.err.println("AgentService [iter=$iteration] watchdog: stream idle, retrying (attempt ${attemptNum + 1}/$maxWatchdogRetries)")
                        aborted = true
                    }
                }

                llmService.sendMessage(
                    messages = messagesForLlm,
                    tools = if (llmService.supportsToolCalls && toolExecutor.definitions.isNotEmpty()) toolExecutor.definitions else null,
                    systemPrompt = systemPrompt,
                    model = model,
                    thinking = thinking,
                ).collect(IterationChunkCollector(this@AgentService, watchdogFired, responseText, toolCalls, turnUsage, iteration))

                // Stops the timer once the stream ends, so it cannot fire after a finished
                // attempt.
                watchdogJob.cancel()

                // Check if watchdog fired — retry instead of proceeding
                if (watchdogFired.get()) {
                    aborted = false
                    attemptNum++
                    continue
                }

                return@coroutineScope IterationOutcome.Success(responseText = responseText.element, toolCalls = toolCalls, turnUsage = turnUsage.element)
            } catch (e: AgentAbortedException) {
                watchdogJob?.cancel()
                return@coroutineScope IterationOutcome.Aborted
            } catch (e: WatchdogTimeoutException) {
                watchdogJob?.cancel()
                aborted = false
                attemptNum++
                if (attemptNum >= maxWatchdogRetries) return@coroutineScope IterationOutcome.WatchdogExhausted
                continue
            } catch (e: Throwable) {
                watchdogJob?.cancel()
                // A cancelled caller propagates its cancellation instead of becoming an outcome.
                ensureActive()
                // A stream that failed after the timer fired counts as a watchdog retry, not a
                // model error.
                if (watchdogFired.get()) {
                    aborted = false
                    attemptNum++
                    if (attemptNum >= maxWatchdogRetries) return@coroutineScope IterationOutcome.WatchdogExhausted
                    continue
                }
                val message = e.message ?: e.toString()
                System.err.println("AgentService LLM error: $message")
                // Matched on message text: "HTTP 413" or any message mentioning "context" or "too
                // long" counts as an overflow and triggers compaction upstream.
                if (message.contains("context", ignoreCase = true) || message.contains("413") || message.contains("too long", ignoreCase = true)) {
                    return@coroutineScope IterationOutcome.ContextOverflow
                }
                return@coroutineScope IterationOutcome.Error(message)
            }
        }

        // Reached only when the third attempt ended with the watchdog fired after a normal
        // collect.
        IterationOutcome.WatchdogExhausted
    }

    companion object {
        /**
         * Lowercase phrases matched as plain substrings of the reply's tail, in Russian and
         * English.
         */
        private val actionPromisePatterns = listOf(
            // Russian — agent says "Сейчас посмотрю" / "Щас посмотрю" then stops
            "сейчас посмотрю", "щас посмотрю",
            "сейчас проверю", "щас проверю",
            "сейчас гляну", "щас гляну",
            "сейчас поищу", "щас поищу",
            "сейчас сделаю", "щас сделаю",
            "сейчас создам", "щас создам",
            "сейчас исправлю", "щас исправлю",
            "давай посмотрю", "давай проверю", "давай поищу", "давай гляну",
            "попробую найти", "попробую проверить", "попробую посмотреть",
            "попробую по-другому", "попробую иначе",
            "попробую ещё", "попробую еще",
            "щас попробую", "сейчас попробую", "давай попробую",
            "сейчас найду", "щас найду", "сейчас уточню",
            "смотрю дальше", "продолжаю", "сейчас продолжу",
            // English — agent narrates instead of acting
            "let me check", "let me search", "let me look", "let me find",
            "let me try", "i'll try", "i will try",
            "i'll check", "i'll search", "i'll look", "i'll find",
            "i will check", "i will search", "i will look", "i will find",
            "checking now", "searching now", "looking now",
            "working on it", "trying another", "let me try another",
        )

        /**
         * Public inside the companion object, so it can be called without a service instance.
         */
        fun looksLikeActionPromise(text: String): Boolean {
            val lower = text.lowercase()
            // Only the tail of the text matters
            val tail = if (lower.length > 300) lower.takeLast(300) else lower
            return actionPromisePatterns.any { tail.contains(it) }
        }
    }
}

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
