/*
 * Checks the order in which SystemPromptBuilder assembles a prompt. The agent's persona from
 * AgentRegistry replaces the settings prompt, then come the relay instructions, then the skill
 * list with the trigger-matched skill marked active and expanded. The conversation's enabled MCP
 * servers come last. It runs under Robolectric because AgentRegistry reads SharedPreferences.
 */
package com.garlalin.agent.android.runtime

import android.content.Context
import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.state.AndroidMcpServerConfig
import com.garlalin.agent.android.state.JsonFileExtensionsStore
import com.garlalin.agent.android.state.TelegramRelaySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SystemPromptBuilderTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun promptHoldsTheAgentsPersonaRelayInstructionsAndTheMatchedSkill() {
        val store = JsonFileExtensionsStore(folder.root.resolve("extensions.json"))
        val catalog = SkillCatalog(store, folder.root)
        catalog.seedDefaultsIfNeeded()
        store.upsertMcpServer(AndroidMcpServerConfig("files", "https://mcp.example/files"))
        // A fresh registry over the test application's preferences. The persona text for the
        // 'coder' agent is not written by this test.
        val registry = AgentRegistry(RuntimeEnvironment.getApplication().getSharedPreferences("agents", Context.MODE_PRIVATE))
        // The relay settings' custom instructions are padded with spaces, and the expected prompt
        // shows them trimmed.
        val builder = SystemPromptBuilder(store, null, { registry }, { TelegramRelaySettings(customInstructions = " Reply briefly. ") })

        // Only this conversation carries the relay channel id. The bare Conversation built below
        // gets no relay block.
        val conversation = Conversation(agentId = "coder", channelConfigId = "__telegram_user_relay__", enabledMcpServers = listOf("files"))
        // The message 'search the latest news' is what matches web_researcher, so only that skill
        // is marked active and expanded.
        val prompt = builder.build(AgentConfig(systemPrompt = "Be kind."), conversation, "search the latest news")

        assertTrue(prompt.startsWith("You are an expert programmer. Write clean, efficient code.\n\n<telegram_relay_instructions>\nReply briefly.\n</telegram_relay_instructions>\n\n<available_skills>\n"))
        assertTrue(prompt.contains("<skill name=\"web_researcher\" active=\"true\">Search the web"))
        assertTrue(prompt.contains("<skill name=\"scheduler\">"))
        // Only the trigger-matched skill brings its full instructions.
        assertTrue(prompt.contains(catalog.template("web_researcher")!!.instructions))
        assertFalse(prompt.contains(catalog.template("scheduler")!!.instructions.lines().first()))
        assertTrue(prompt.endsWith("<connected_mcp_servers>\n- files: https://mcp.example/files\n</connected_mcp_servers>"))

        // Without an agent the settings' prompt is the base; with skills off no skill block is added.
        assertEquals("Be kind.", builder.build(AgentConfig(systemPrompt = "Be kind.", enableSkills = false), Conversation(), "search"))
        // A default AgentConfig with skills off and no conversation yields DEFAULT_SYSTEM_PROMPT
        // unchanged.
        assertEquals(SystemPromptBuilder.DEFAULT_SYSTEM_PROMPT, builder.build(AgentConfig(enableSkills = false)))
    }
}
