/*
 * Checks that DefaultAgentRuntime and AgentService stream a model's reply into run state, store
 * messages, loop through tool calls, compact history and report failures. ScriptedLlm answers each
 * call by its index and records every message list it was sent; RecordingExecutor records each
 * tool call and returns fixed output. runTurn builds a new runtime over the shared in-memory
 * repository for one turn in conversation "c1". The tests then read runStates, the stored messages
 * and what the model received. The last test uses ExecutionLaneManager on its own to show that
 * clearing a lane fails the turns waiting for it.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.llm.LlmContentBlock
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.llm.TokenUsage
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.model.textMessage
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.runtime.ToolResultTruncator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: kotlinx.coroutines looks for android.os.Build, which only the sandbox can initialise.
@RunWith(RobolectricTestRunner::class)
class AgentRuntimeTest {
    /** Answers each call with the chunks [reply] gives for the call's index and keeps what it was sent. */
    private class ScriptedLlm(
        override val maxContextTokens: Int = 128_000,
        val reply: (Int, List<LlmMessage>) -> List<LlmStreamChunk>,
    ) : LlmService {
        /**
         * The index passed to reply is calls.size - 1 after the append, so the first call gets 0
         * and the second gets 1.
         */
        val calls = mutableListOf<List<LlmMessage>>()
        /**
         * Runs after each emit returns. With no buffering in between, that is after the runtime
         * has handled the chunk, which lets a test sample run state between chunks.
         */
        var afterChunk: () -> Unit = {}
        override val id = "scripted"
        override val displayName = "Scripted"
        override val supportsStreaming = true
        override val supportsToolCalls = true
        override fun sendMessage(messages: List<LlmMessage>, tools: List<ToolDefinition>?, systemPrompt: String, model: String?, thinking: Map<String, Any>?): Flow<LlmStreamChunk> {
            calls += messages
            // reply is called when sendMessage is called, not when the returned flow is collected.
            val chunks = reply(calls.size - 1, messages)
            return flow { chunks.forEach { emit(it); afterChunk() } }
        }
        override suspend fun validateConnection() = true
    }

    private class RecordingExecutor(val output: String) : ToolExecutorContract {
        val calls = mutableListOf<ToolCallRequest>()
        /**
         * The one tool, "lookup", declares no parameters, and every call to it returns the same
         * output.
         */
        override val definitions = listOf(ToolDefinition("lookup", "Looks a word up", ToolParameters(properties = emptyMap())))
        override suspend fun execute(call: ToolCallRequest): ToolResult {
            calls += call
            return toolSuccess(output)
        }
    }

    /**
     * One repository per test instance, shared by runTurn and storedMessages.
     */
    private val repository = InMemoryConversationRepository()
    /**
     * Assigned in runTurn before sendMessage, so an afterChunk hook may read it while the turn is
     * streaming.
     */
    private lateinit var runtime: DefaultAgentRuntime

    /** Sends one turn through DefaultAgentRuntime and returns once its worker has finished. */
    private fun runTurn(
        llm: LlmService,
        executor: ToolExecutorContract = NoOpToolExecutor(),
        config: AgentConfig = AgentConfig(),
        text: String = "hello",
    ): DefaultAgentRuntime = runBlocking {
        // coroutineScope returns only when every child has ended. The runtime is given this scope,
        // so the turn's worker finishes before runBlocking returns.
        coroutineScope {
            // The factory ignores its first two arguments. It builds each service from the given
            // model, executor and config, with tool results cut to fit the model's
            // maxContextTokens.
            runtime = DefaultAgentRuntime(
                repository = repository,
                agentServiceFactory = AgentServiceFactory { _, _, onEvent ->
                    AgentService(
                        llmService = llm,
                        toolExecutor = executor,
                        config = config,
                        onEvent = onEvent,
                        toolResultTruncator = { ToolResultTruncator.truncateOversized(it, llm.maxContextTokens) },
                    )
                },
                runtimeScope = this,
            )
            runtime.sendMessage("c1", listOf(MessageContentBlock.Text(text)))
        }
        runtime
    }

    /**
     * The !! fails the test if the turn never created conversation "c1".
     */
    private fun storedMessages() = repository.getConversation("c1")!!.sortedMessages

    @Test
    fun chatTurnStreamsTextIntoRunStateAndStoresBothMessages() {
        val llm = ScriptedLlm { _, _ ->
            listOf(LlmStreamChunk.Text("Hel"), LlmStreamChunk.Text("lo!"), LlmStreamChunk.Done(TokenUsage(12, 3)))
        }
        val streamed = mutableListOf<String>()
        // After "Hel" the state shows "Hel", after "lo!" it shows "Hello!", and after Done it
        // still shows "Hello!": the three values asserted below.
        llm.afterChunk = { streamed += runtime.runStates.value.getValue("c1").streamText }
        runTurn(llm, text = "  hi there ")

        assertEquals(listOf("Hel", "Hello!", "Hello!"), streamed)
        val state = runtime.runStates.value.getValue("c1")
        assertEquals("Hello!", state.streamText)
        assertEquals("Done", state.status)
        assertEquals(TokenUsage(12, 3), state.lastUsage)
        // The user's text is stored trimmed: "  hi there " becomes "hi there", which is also the
        // last message the model receives.
        assertEquals(listOf(MessageRole.USER to "hi there", MessageRole.ASSISTANT to "Hello!"), storedMessages().map { it.role to it.textContent })
        assertEquals("hi there", (llm.calls.single().last().content.single() as LlmContentBlock.Text).text)
    }

    @Test
    fun toolCallResultGoesBackToTheModelUntilItAnswersInText() {
        val executor = RecordingExecutor("definition of kite")
        // Call 0 asks for the tool and each later call answers in text, so the loop ends after one
        // tool run.
        val llm = ScriptedLlm { call, _ ->
            if (call == 0) listOf(LlmStreamChunk.ToolCall("t1", "lookup", """{"word":"kite"}"""), LlmStreamChunk.Done(TokenUsage()))
            else listOf(LlmStreamChunk.Text("A kite flies."), LlmStreamChunk.Done(TokenUsage()))
        }
        runTurn(llm, executor)

        // The runtime adds "_conversation_id":"c1" to the model's arguments before they reach the
        // executor.
        assertEquals("""{"word":"kite","_conversation_id":"c1"}""", executor.calls.single().arguments)
        val toolMessage = llm.calls[1].last()
        assertEquals(LlmRole.TOOL, toolMessage.role)
        // isError is false because RecordingExecutor returns a success.
        assertEquals(LlmContentBlock.ToolResult("t1", "definition of kite", false), toolMessage.content.single())
        // The tool round trip is stored too: the user message, the assistant's tool call, the tool
        // result, then the final answer.
        assertEquals(listOf(MessageRole.USER, MessageRole.ASSISTANT, MessageRole.TOOL, MessageRole.ASSISTANT), storedMessages().map { it.role })
        assertEquals("A kite flies.", storedMessages().last().textContent)
    }

    @Test
    fun toolLoopStopsAtTheIterationLimit() {
        val executor = RecordingExecutor("again")
        // Every call asks for the tool again and never answers in text, so only maxToolIterations
        // ends the loop: 3 model calls and 3 tool runs.
        val llm = ScriptedLlm { call, _ -> listOf(LlmStreamChunk.ToolCall("t$call", "lookup", "{}")) }
        runTurn(llm, executor, AgentConfig(maxToolIterations = 3))

        assertEquals(3, llm.calls.size)
        assertEquals(3, executor.calls.size)
    }

    @Test
    fun longHistoryIsCompactedAndOversizedToolResultsAreTruncated() {
        runBlocking {
            // Twelve stored messages alternate between user and assistant, each "old message n "
            // followed by 400 x's.
            repository.createConversation(Conversation(id = "c1", messages = (1..12).map { textMessage(if (it % 2 == 1) MessageRole.USER else MessageRole.ASSISTANT, "old message $it " + "x".repeat(400)) }))
        }
        val executor = RecordingExecutor("y".repeat(10_000))
        // 5,000 tokens leave 904 after the reserve for the answer, so twelve 100-token messages are over budget.
        val llm = ScriptedLlm(maxContextTokens = 5_000) { call, _ ->
            if (call == 0) listOf(LlmStreamChunk.ToolCall("t1", "lookup", "{}")) else listOf(LlmStreamChunk.Text("done"))
        }
        runTurn(llm, executor)

        val firstCall = llm.calls[0]
        // The first message sent is a summary that stands for 7 of the 12 old messages.
        assertTrue((firstCall[0].content.single() as LlmContentBlock.Text).text.startsWith("[Context compacted: 7 earlier messages"))
        // Twelve old messages plus the new one would make 13; compaction sends fewer.
        assertTrue(firstCall.size < 13)
        val sentResult = llm.calls[1].last { it.role == LlmRole.TOOL }.content.single() as LlmContentBlock.ToolResult
        // The 10,000-character tool output is cut to the 6,000 limit and ends with a marker that
        // gives both numbers.
        assertTrue(sentResult.content.endsWith("[truncated: 10000 chars → 6000 limit]"))
        assertEquals("done", storedMessages().last().textContent)
        // Storage keeps all 12 old messages plus the user message, the assistant's tool call, the
        // tool result and the answer: 12 + 4. Compaction changes only what is sent.
        assertEquals(12 + 4, storedMessages().size)
    }

    @Test
    fun turnWhoseModelOnlyFailsEndsWithTheErrorShown() {
        val llm = ScriptedLlm { _, _ -> listOf(LlmStreamChunk.Error("HTTP 401: invalid api key")) }
        val runtime = runTurn(llm)

        val state = runtime.runStates.value.getValue("c1")
        assertEquals("HTTP 401: invalid api key", state.error)
        assertEquals("Error", state.status)
        // The one turn made 5 model calls, each answered only with the error, before it ended in
        // the Error status.
        assertEquals(5, llm.calls.size)
    }

    @Test
    fun aTurnWaitingForTheMainLaneDoesNotRunOnceTheLaneIsCleared() = runBlocking {
        // Capacity 1 means a second MAIN turn must wait while the first holds the lane.
        val lanes = ExecutionLaneManager().apply { configure(LaneCapacityConfig(main = 1)) }
        val holding = CompletableDeferred<Unit>()
        val ran = mutableListOf<String>()
        // The first holder keeps the lane until holding is completed.
        val first = launch { lanes.withLane(LaneType.MAIN) { ran += "first"; holding.await() } }
        // runCatching keeps the second turn's failure as a result, so the await below can check
        // it.
        val second = async { runCatching { lanes.withLane(LaneType.MAIN) { ran += "second" } } }
        // runBlocking runs on one thread, so yield lets the launched coroutines progress until the
        // second is queued. Clearing earlier would find nothing waiting.
        while (lanes.waitingCount(LaneType.MAIN) == 0) yield()
        lanes.clearLane(LaneType.MAIN)
        assertTrue(second.await().isFailure)
        holding.complete(Unit)
        first.join()
        // Releasing the lane after the clear does not start the second turn, so only "first" ran.
        assertEquals(listOf("first"), ran)
    }
}
