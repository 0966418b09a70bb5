/*
 * Runs the session tools against a SQLiteConversationRepository and DefaultAgentRuntime. Its
 * AgentService talks to LlmStandIn through OpenAiHttpProvider with no tool executor. Spawning and
 * sending start runs on a background scope, so the test calls settle before reading results. A
 * second test covers self_config writing to JsonFileAppSettingsStore and the help tool answering
 * by topic.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.runtime.AgentService
import com.garlalin.agent.android.core.runtime.AgentServiceFactory
import com.garlalin.agent.android.core.runtime.DefaultAgentRuntime
import com.garlalin.agent.android.core.runtime.NoOpToolExecutor
import com.garlalin.agent.android.llm.providers.OpenAiHttpProvider
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import com.garlalin.agent.android.state.SQLiteConversationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LlmStandIn

/** The session tools over the SQLite repository and DefaultAgentRuntime, whose model is the LLM stand-in (it echoes the user). */
@RunWith(RobolectricTestRunner::class)
class SessionToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy so the TemporaryFolder root is read only after the rule has created it.
     */
    private val settings by lazy { JsonFileAppSettingsStore(tmp.root.resolve("settings.json")) }

    @Test
    fun spawnedSessionRunsInTheRuntimeAndIsListedReadAndFollowedUp() = LlmStandIn.start(0, null, null).use { llm ->
        val repository = SQLiteConversationRepository(tmp.root.resolve("conversations.db"))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val runtime = DefaultAgentRuntime(
            repository,
            AgentServiceFactory { _, _, onEvent ->
                AgentService(OpenAiHttpProvider(apiKey = "k", baseUrl = llm.baseUrl()), NoOpToolExecutor(), onEvent = onEvent)
            },
            scope,
        )
        // Finishing runs may launch further children, so settle keeps joining until the scope's
        // job has none left.
        fun settle() = runBlocking { while (scope.coroutineContext.job.children.any()) scope.coroutineContext.job.children.toList().joinAll() }
        // Late-bound so SessionStatusTool can list the executor's own definitions.
        lateinit var executor: AndroidToolExecutor
        executor = AndroidToolExecutor.withBuiltIns(
            ToolCatalog.default(),
            listOf(
                SessionsSpawnTool({ repository }, { runtime }, scope),
                SessionsListTool({ repository }, { runtime }),
                SessionsHistoryTool { repository },
                SessionsSendTool({ repository }, { runtime }),
                SessionStatusTool(settings, { repository.snapshotConversations().size }, { executor.definitions.map { it.name } }, { runtime.runStates.value }),
            ),
        )

        val spawned = executor.call("sessions_spawn", """{"task":"Pack the tent","label":"Camping","_conversation_id":"parent-1"}""").ok()
        // sessions_spawn answers with JSON whose session_id names the new conversation.
        val id = Json.parseToJsonElement(spawned).jsonObject.getValue("session_id").jsonPrimitive.content
        settle()
        // The spawning call's _conversation_id is stored as the session's parent.
        assertEquals("parent-1", repository.getConversation(id)!!.parentConversationId)
        // A finished session is listed under kind completed, with its duration and the run's
        // result, here the echoed task.
        assertTrue(executor.call("sessions_list", """{"kind":"completed"}""").ok().contains("[completed] default — [Session] Camping (<1m) | id: $id\n  Result: Pack the tent"))

        // The first eight characters of the id are enough for sessions_send to find the session.
        executor.call("sessions_send", """{"session_id":"${id.take(8)}","message":"Add the stove"}""").ok()
        settle()
        // The model echoes each user message, so the history alternates both user messages with
        // identical assistant replies.
        assertEquals(
            "Session: [Session] Camping\nStatus folder: __session__\n---\n[User] Pack the tent\n[Assistant] Pack the tent\n[User] Add the stove\n[Assistant] Add the stove",
            executor.call("sessions_history", """{"session_id":"$id"}""").ok(),
        )
        val status = Json.parseToJsonElement(executor.call("session_status", "{}").ok()).jsonObject
        // Only the spawned session is stored; parent-1 was given as an id but never created.
        assertEquals("1", status.getValue("conversation_count").jsonPrimitive.content)
        // After settle no run is active.
        assertEquals("0", status.getValue("active_runs").jsonPrimitive.content)
        assertTrue("sessions_spawn" in status.getValue("active_tools").toString())
    }

    @Test
    fun selfConfigWritesTheSettingsAndHelpAnswersByTopic() {
        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(SelfConfigTool(settings), SpectrionHelpTool()))
        assertEquals("Persona name updated to: Ada", executor.call("self_config", """{"action":"set_persona_name","value":"Ada"}""").ok())
        // toggle_memory flips the current setting; from the default it ends OFF, as get_config
        // shows.
        executor.call("self_config", """{"action":"toggle_memory"}""").ok()
        assertEquals("Ada", settings.snapshot().agentConfig.personaName)
        assertTrue(executor.call("self_config", """{"action":"get_config"}""").ok().contains("- Memory: OFF"))
        assertTrue(executor.call("spectrion_help", """{"topic":"Tools","query":"sessions"}""").ok().contains("sessions_spawn"))
        // An unrecognised topic is an error.
        assertTrue(executor.call("spectrion_help", """{"topic":"billing"}""").isError)
    }
}
