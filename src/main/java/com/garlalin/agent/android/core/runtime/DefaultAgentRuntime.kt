/*
 * Runs agent turns one conversation at a time. sendMessage normalizes the content, makes sure the
 * conversation exists and adds a QueuedTurn to that conversation's queue. It starts a worker
 * coroutine only when none is active. Each worker takes turns one by one: it persists the user
 * message, calls the service built by agentServiceFactory and appends the generated messages to
 * the repository. Service events and worker progress all go into one StateFlow map of
 * ConversationRunState keyed by conversation id. pendingTurns and activeJobs are touched only
 * inside lock, so at most one worker runs per conversation.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.model.textMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

class DefaultAgentRuntime(
    private val repository: ConversationRepository,
    private val agentServiceFactory: AgentServiceFactory,
    private val runtimeScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val turnCompletionHandler: TurnCompletionHandler = NoOpTurnCompletionHandler,
    private val streamTextSanitizer: ((String) -> String)? = null,
    private val executionLaneManager: ExecutionLaneManager? = null
) : AgentRuntimeContract {
    /**
     * The map is immutable and replaced whole on each change, so collectors always see a
     * consistent snapshot. Entries are created on first update and are never removed here.
     */
    private val mutableRunStates = MutableStateFlow<Map<String, ConversationRunState>>(emptyMap())
    override val runStates: StateFlow<Map<String, ConversationRunState>> = mutableRunStates.asStateFlow()

    /**
     * Guards pendingTurns and activeJobs. Both are plain unsynchronized maps, so every read or
     * write of them happens inside synchronized(lock).
     */
    private val lock = Any()
    /**
     * Holds a FIFO queue of turns per conversation id. A queue is created on the first send and is
     * emptied, but never removed, by abort or draining.
     */
    private val pendingTurns = mutableMapOf<String, ArrayDeque<QueuedTurn>>()
    /**
     * Holds at most one running worker per conversation. sendMessage checks for an entry here to
     * decide whether to start a new worker.
     */
    private val activeJobs = mutableMapOf<String, Job>()

    /**
     * Wraps plain text in a single Text block with no reply target.
     */
    override suspend fun sendMessage(
        conversationId: String,
        text: String
    ): Message = sendMessage(
        conversationId = conversationId,
        contentBlocks = listOf(MessageContentBlock.Text(text)),
        replyToId = null
    )

    override suspend fun sendMessage(
        conversationId: String,
        contentBlocks: List<MessageContentBlock>
    ): Message = sendMessage(
        conversationId = conversationId,
        contentBlocks = contentBlocks,
        replyToId = null
    )

    override suspend fun sendMessage(
        conversationId: String,
        contentBlocks: List<MessageContentBlock>,
        replyToId: String?
    ): Message {
        // If normalization leaves nothing, no turn is queued. An empty user message is returned
        // that is neither persisted nor shown in runStates.
        val normalizedBlocks = normalizeTurnBlocks(contentBlocks)
        if (normalizedBlocks.isEmpty()) {
            return textMessage(
                role = MessageRole.USER,
                text = ""
            )
        }

        val queuedTurn = QueuedTurn(
            contentBlocks = normalizedBlocks,
            previewText = buildTurnPreviewText(normalizedBlocks),
            replyToId = replyToId
        )

        // The conversation is created before queueing, so it exists before its worker reads
        // history and appends messages.
        if (repository.getConversation(conversationId) == null) {
            repository.createConversation(Conversation(id = conversationId))
        }

        val pendingCount: Int
        // Enqueueing and checking activeJobs happen in one critical section. So a new turn is
        // either seen by a live worker's hasMore check or starts a worker itself, and
        // startWorker's own check prevents a double start.
        val shouldStartWorker = synchronized(lock) {
            val queue = pendingTurns.getOrPut(conversationId) { ArrayDeque() }
            queue.addLast(queuedTurn)
            pendingCount = queue.size
            activeJobs[conversationId] == null
        }
        // Example: sending while a worker is busy and one earlier turn is queued gives
        // pendingCount 2 and status Waiting.
        updateRunState(conversationId) {
            it.copy(
                pendingCount = pendingCount,
                status = if (shouldStartWorker) "Queued" else "Waiting",
                error = null
            )
        }

        if (shouldStartWorker) {
            startWorker(conversationId)
        }

        // This returns right after queueing; the turn itself runs later on runtimeScope, so
        // callers don't wait for the reply.
        return Message(
            role = MessageRole.USER,
            contentBlocks = normalizedBlocks,
            replyToId = replyToId
        )
    }

    /**
     * The queue is cleared before cancelling, so the worker's finally block sees no hasMore and
     * does not restart itself. Removing the job first makes that block's identity check fail, so
     * it leaves activeJobs alone.
     */
    override suspend fun abort(conversationId: String) {
        val job = synchronized(lock) {
            pendingTurns[conversationId]?.clear()
            activeJobs.remove(conversationId)
        }
        // Waits for the worker's catch and finally blocks to finish. The finally block would show
        // Error because error is "Aborted"; the Stopped state written next overwrites it.
        job?.cancelAndJoin()
        updateRunState(conversationId) {
            it.copy(
                isStreaming = false,
                status = "Stopped",
                error = "Aborted",
                pendingCount = 0
            )
        }
    }

    /**
     * Checked again under lock because both sendMessage and drainQueue's finally block call this.
     */
    private fun startWorker(conversationId: String) {
        synchronized(lock) {
            if (activeJobs[conversationId] != null) return
            // drainQueue first blocks on lock, so it cannot dequeue until this job is recorded in
            // activeJobs.
            val job = runtimeScope.launch {
                drainQueue(conversationId)
            }
            activeJobs[conversationId] = job
        }
    }

    private suspend fun drainQueue(conversationId: String) {
        try {
            while (true) {
                // Removes the next turn and publishes the remaining count without interleaving
                // with sendMessage. A missing or empty queue yields null, which ends the loop.
                val turn = synchronized(lock) {
                    val queue = pendingTurns[conversationId]
                    val next = queue?.removeFirstOrNull()
                    updateRunState(conversationId) {
                        it.copy(pendingCount = queue?.size ?: 0)
                    }
                    next
                } ?: break

                // Turns run strictly one after another. An exception in one turn ends the loop,
                // and the finally block restarts a worker for any later turns.
                processTurn(conversationId, turn)
            }
        } catch (cancelled: CancellationException) {
            updateRunState(conversationId) {
                it.copy(
                    isStreaming = false,
                    status = "Stopped",
                    error = "Aborted"
                )
            }
            throw cancelled
        } catch (failure: Exception) {
            updateRunState(conversationId) {
                it.copy(
                    isStreaming = false,
                    status = "Error",
                    error = failure.message ?: failure.javaClass.simpleName
                )
            }
        } finally {
            // The identity check stops a worker that abort already removed, or that was replaced,
            // from deleting a newer worker's entry.
            val self = coroutineContext[Job]
            synchronized(lock) {
                if (activeJobs[conversationId] === self) {
                    activeJobs.remove(conversationId)
                }
            }
            val hasMore = synchronized(lock) {
                pendingTurns[conversationId]?.isNotEmpty() == true
            }
            updateRunState(conversationId) {
                it.copy(
                    isStreaming = false,
                    status = if (hasMore) {
                        "Queued"
                    } else {
                        // Example: a turn that ended with error set shows Error even though
                        // processTurn wrote Done. A clean turn keeps Done. A run that never
                        // completed a turn shows Idle.
                        when {
                            it.error != null -> "Error"
                            it.status == "Done" -> "Done"
                            else -> "Idle"
                        }
                    },
                    pendingCount = synchronized(lock) { pendingTurns[conversationId]?.size ?: 0 }
                )
            }
            // Turns queued while this worker was finishing need a new worker.
            if (hasMore) {
                startWorker(conversationId)
            }
        }
    }

    private suspend fun processTurn(conversationId: String, turn: QueuedTurn) {
        val laneManager = executionLaneManager
        // A local function, so the same body runs either inside the MAIN lane or directly when no
        // lane manager was given.
        suspend fun execute() {
            val conversation = repository.getConversation(conversationId)
            // History is read before this turn's user message is appended, so it holds only
            // earlier messages. A missing conversation gives empty history.
            val history = conversation?.sortedMessages?.map(Message::toLlmMessage).orEmpty()
            val userMessage = Message(
                role = MessageRole.USER,
                contentBlocks = turn.contentBlocks,
                replyToId = turn.replyToId
            )
            // Persisted before the service call, so the user message stays in the conversation
            // even if the service throws.
            repository.appendMessage(conversationId, userMessage)
            // Resets streamText and thinkingText so deltas from handleAgentEvent build up from
            // empty for this turn.
            updateRunState(conversationId) {
                it.copy(
                    isStreaming = true,
                    streamText = "",
                    thinkingText = "",
                    status = "Thinking",
                    error = null
                )
            }

            // The callback passes each streamed event to handleAgentEvent, which updates runStates
            // while sendMessage below is still suspended.
            val service = agentServiceFactory.create(
                conversationId = conversationId,
                userMessage = turn.previewText
            ) { event ->
                handleAgentEvent(conversationId, event)
            }
            val userLlmMessage = userMessage.toLlmMessage()
            val result = service.sendMessage(
                userMessage = turn.previewText,
                userContent = userLlmMessage.content,
                conversationHistory = history,
                conversationId = conversationId
            )

            // The service returns the whole transcript, compacted when it passed the context budget;
            // the messages after this turn's user message are the newly generated ones. Should
            // compaction have dropped the user message too, history plus one is skipped.
            val userIndex = result.messages.lastIndexOf(userLlmMessage)
            // Example: with 4 history messages and a 7-message result holding the user message at
            // index 4, drop(5) keeps the last two messages. If there is no match, the fallback
            // also drops 5.
            val generatedMessages = result.messages
                .drop(if (userIndex >= 0) userIndex + 1 else history.size + 1)
                .map { llmMessage ->
                    val toolResult = llmMessage.toolCallId?.let(result.toolResultsByCallId::get)
                    llmMessage.toConversationMessage(
                        rawToolResult = toolResult
                    )
                }
            generatedMessages.forEach { message ->
                repository.appendMessage(conversationId, message)
            }
            // Reloaded after appending, so the handler sees the persisted conversation including
            // this turn. The handler is not called if the conversation is gone.
            repository.getConversation(conversationId)?.let { persisted ->
                turnCompletionHandler.onTurnCompleted(
                    conversation = persisted,
                    generatedMessages = generatedMessages
                )
            }

            // An error reported during a turn that ended without an answer stays, so the finally
            // block of drainQueue shows the conversation as "Error".
            updateRunState(conversationId) {
                // The final response replaces the streamed, sanitized streamText. lastUsage comes
                // from the result, not from the TURN_COMPLETE event.
                it.copy(
                    isStreaming = false,
                    status = "Done",
                    streamText = result.response,
                    error = it.error.takeIf { result.response.isBlank() },
                    lastUsage = result.usage
                )
            }
        }

        // With a lane manager, the whole turn, persistence included, runs inside
        // withLane(LaneType.MAIN).
        if (laneManager != null) {
            laneManager.withLane(LaneType.MAIN) { execute() }
        } else {
            execute()
        }
    }

    private fun handleAgentEvent(conversationId: String, event: AgentEvent) {
        when (event.type) {
            // The sanitizer runs on the whole accumulated text each time, not just the new delta.
            // Its output becomes the base for the next delta.
            AgentEventType.STREAMING_TEXT -> updateRunState(conversationId) {
                val raw = it.streamText + event.text.orEmpty()
                val sanitized = streamTextSanitizer?.invoke(raw) ?: raw
                it.copy(
                    isStreaming = true,
                    status = "Responding",
                    streamText = sanitized
                )
            }
            AgentEventType.STREAMING_THINKING -> updateRunState(conversationId) {
                it.copy(
                    isStreaming = true,
                    status = "Thinking",
                    thinkingText = it.thinkingText + event.text.orEmpty()
                )
            }
            AgentEventType.TOOL_CALL_START -> updateRunState(conversationId) {
                it.copy(
                    isStreaming = true,
                    status = "Running ${event.toolName.orEmpty()}"
                )
            }
            AgentEventType.TOOL_CALL_END -> updateRunState(conversationId) {
                it.copy(
                    isStreaming = true,
                    status = "Tool ${event.toolName.orEmpty()} complete"
                )
            }
            // Keeps the earlier usage when the event carries none.
            AgentEventType.TURN_COMPLETE -> updateRunState(conversationId) {
                it.copy(
                    isStreaming = false,
                    status = "Done",
                    lastUsage = event.usage ?: it.lastUsage
                )
            }
            // A null event.error clears any earlier error, which changes how processTurn and
            // drainQueue settle the final status.
            AgentEventType.ERROR -> updateRunState(conversationId) {
                it.copy(
                    isStreaming = false,
                    status = "Error",
                    error = event.error
                )
            }
            AgentEventType.ABORTED -> updateRunState(conversationId) {
                it.copy(
                    isStreaming = false,
                    status = "Stopped",
                    error = "Aborted"
                )
            }
        }
    }

    /**
     * update may call transform more than once under contention, so transform must have no side
     * effects. A missing entry starts from a default ConversationRunState.
     */
    private fun updateRunState(
        conversationId: String,
        transform: (ConversationRunState) -> ConversationRunState
    ) {
        mutableRunStates.update { current ->
            val existing = current[conversationId] ?: ConversationRunState()
            current + (conversationId to transform(existing))
        }
    }

    /**
     * Holds one send's normalized blocks, the preview text given to the service, and the reply
     * target.
     */
    private data class QueuedTurn(
        val contentBlocks: List<MessageContentBlock>,
        val previewText: String,
        val replyToId: String?
    )
}
