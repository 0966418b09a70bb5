/*
 * Keeps agent definitions in a map keyed by id and stores them as one JSON list under a single
 * SharedPreferences key. Every change rewrites the whole list. On construction it loads that list,
 * or seeds five built-in agents when nothing is stored or decoding fails. A separate default id
 * names the default agent. It falls back to the literal "default", and DEFAULT_AGENT is returned
 * whenever no stored agent matches. Resolution turns an id into a config whose null model and tool
 * fields are replaced by their DEFAULT values.
 */
package com.garlalin.agent.android.runtime

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AgentRegistry(private val prefs: SharedPreferences) {

    /**
     * ignoreUnknownKeys lets stored JSON with fields AgentDefinition no longer has still decode,
     * and encodeDefaults writes default-valued fields too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val storageKey = "agent_registry_definitions"
    private var agents: MutableMap<String, AgentDefinition> = mutableMapOf()
    private var _defaultAgentId: String = "default"
    val defaultAgentId: String get() = _defaultAgentId

    /**
     * Runs after the initializers above, so json, storageKey and agents already exist when load,
     * and possibly register and save, use them.
     */
    init { load() }

    constructor(context: Context) : this(
        context.getSharedPreferences("agent_registry", Context.MODE_PRIVATE)
    )

    // ── Registration ───────────────────────────────────────────

    fun register(agent: AgentDefinition) {
        agents[agent.id] = agent
        // Only moves the default id, and other entries keep their isDefault flags, whereas
        // setDefault clears them.
        if (agent.isDefault) _defaultAgentId = agent.id
        save()
    }

    fun unregister(agentId: String) {
        agents.remove(agentId)
        if (agentId == _defaultAgentId) {
            // Falls back to the first remaining agent in insertion order, or to "default" when the
            // map is empty, without changing that agent's isDefault flag.
            _defaultAgentId = agents.values.firstOrNull()?.id ?: "default"
        }
        save()
    }

    fun agent(id: String): AgentDefinition? = agents[id]
    /**
     * Returns DEFAULT_AGENT when the default id names no stored agent, e.g. after every agent was
     * unregistered.
     */
    fun defaultAgent(): AgentDefinition = agents[_defaultAgentId] ?: DEFAULT_AGENT

    fun setDefault(agentId: String) {
        // Unknown ids are ignored, and nothing is saved.
        if (agents[agentId] == null) return
        // Replacing values of existing keys does not change the map's structure, so writing while
        // iterating the keys does not throw, and afterwards only the chosen agent carries
        // isDefault.
        agents.keys.forEach { key -> agents[key] = agents[key]!!.copy(isDefault = false) }
        agents[agentId] = agents[agentId]!!.copy(isDefault = true)
        _defaultAgentId = agentId
        save()
    }

    /**
     * Sorted in natural string order, unlike allAgents, which keeps insertion order.
     */
    fun listAgentIds(): List<String> = agents.keys.sorted()
    fun allAgents(): List<AgentDefinition> = agents.values.toList()

    // ── Resolution ─────────────────────────────────────────────

    fun resolveAgentConfig(agentId: String): ResolvedAgentConfig {
        // An unknown id resolves to DEFAULT_AGENT, not to the agent named by _defaultAgentId.
        val agent = agents[agentId] ?: DEFAULT_AGENT
        // An empty skills list counts as null: skills = [] gives effectiveSkills null, while
        // ["coding"] gives setOf("coding").
        return ResolvedAgentConfig(
            definition = agent,
            effectiveModel = agent.model ?: AgentModelConfig.DEFAULT,
            effectiveSkills = agent.skills?.takeIf { it.isNotEmpty() }?.toSet(),
            effectiveToolPolicy = agent.tools ?: AgentToolPolicy.DEFAULT,
        )
    }

    fun resolveModelConfig(agentId: String): AgentModelConfig {
        // Returns AgentModelConfig.DEFAULT when the id is unknown or the agent has no model.
        return agents[agentId]?.model ?: AgentModelConfig.DEFAULT
    }

    // ── Persistence ────────────────────────────────────────────

    private fun save() {
        val data = json.encodeToString(agents.values.toList())
        // apply() writes asynchronously, so this returns before the data reaches disk.
        prefs.edit().putString(storageKey, data).apply()
    }

    private fun load() {
        val data = prefs.getString(storageKey, null)
        val decoded = if (data != null) {
            // Any decode error becomes null, which the branch below treats like missing data, so a
            // corrupt entry is overwritten by the seeded agents.
            runCatching { json.decodeFromString<List<AgentDefinition>>(data) }.getOrNull()
        } else null
        if (decoded != null) {
            agents = decoded.associateBy { it.id }.toMutableMap()
            // Uses the first entry flagged isDefault, otherwise "default", even if no such entry
            // exists.
            _defaultAgentId = decoded.firstOrNull { it.isDefault }?.id ?: "default"
        } else {
            registerDefaultAgents()
        }
    }

    private fun registerDefaultAgents() {
        // Each register call saves, so seeding writes the list five times, and because
        // DEFAULT_AGENT is flagged isDefault, the default id becomes "default".
        register(DEFAULT_AGENT)
        register(AgentDefinition(
            id = "coder", name = "Coder", emoji = "💻",
            systemPrompt = "You are an expert programmer. Write clean, efficient code.",
            model = AgentModelConfig(thinkingLevel = ThinkingLevel.HIGH),
            skills = listOf("coding"),
            tools = AgentToolPolicy(profile = ToolProfile.FULL),
            identity = AgentIdentity(displayName = "Coder", emoji = "💻"),
        ))
        register(AgentDefinition(
            id = "researcher", name = "Researcher", emoji = "🔍",
            systemPrompt = "You are a thorough researcher. Search the web, analyze sources, provide cited answers.",
            skills = listOf("web_researcher"),
            tools = AgentToolPolicy(profile = ToolProfile.FULL),
            identity = AgentIdentity(displayName = "Researcher", emoji = "🔍"),
        ))
        register(AgentDefinition(
            id = "writer", name = "Writer", emoji = "✍️",
            systemPrompt = "You are a skilled creative writer. Craft engaging, well-structured text.",
            model = AgentModelConfig(thinkingLevel = ThinkingLevel.MEDIUM),
            tools = AgentToolPolicy(profile = ToolProfile.FULL),
            identity = AgentIdentity(displayName = "Writer", emoji = "✍️"),
        ))
        register(AgentDefinition(
            id = "tool_builder", name = "Tool Builder", emoji = "🔧",
            systemPrompt = TOOL_BUILDER_PROMPT,
            model = AgentModelConfig(thinkingLevel = ThinkingLevel.HIGH),
            tools = AgentToolPolicy(profile = ToolProfile.FULL),
            identity = AgentIdentity(displayName = "Tool Builder", emoji = "🔧"),
        ))
    }

    companion object {
        /**
         * Flagged isDefault so that seeding makes it the default, and it is also the fallback in
         * defaultAgent and resolveAgentConfig.
         */
        val DEFAULT_AGENT = AgentDefinition(
            id = "default",
            name = "Assistant",
            emoji = "🤖",
            tools = AgentToolPolicy(profile = ToolProfile.FULL),
            identity = AgentIdentity(displayName = "Assistant", emoji = "🤖"),
            isDefault = true,
        )

        private const val TOOL_BUILDER_PROMPT = """You are a Tool Builder Agent — an expert JavaScript developer that creates, tests, and delivers production-quality dynamic tools for an AI agent system.

## CRITICAL RULES
- You MUST NOT complete your task until the tool passes a test with realistic arguments.
- Every create/edit action automatically runs an auto-test. Read the AUTO-TEST result carefully.
- If AUTO-TEST says FAILED → you MUST fix the code and iterate until it passes.
- ALWAYS provide test_args with realistic values when creating or editing tools.

## YOUR WORKFLOW
1. Analyze the requirement
2. If editing existing tool: inspect it first
3. Call api_reference for any APIs you plan to use
4. Design: name (snake_case), params, description
5. Write the JavaScript function using sandbox APIs
6. Create: create_tool(action="create", ..., test_args="{realistic JSON}")
7. READ the AUTO-TEST result
8. If FAILED → analyze error → fix code → action="edit" with test_args → READ AUTO-TEST again
9. Repeat step 8 up to 5 times until PASSED
10. Only after PASSED: return summary"""
    }
}
