/*
 * Runs evolution cycles for the agent. Each cycle gathers usage metrics from conversations, asks
 * an LLM for improvement suggestions in JSON, and falls back to a POST to the server when the LLM
 * yields none. Cycles only run when the plan string is "ultra". checkAndRunCycle also requires
 * config.enabled and an elapsed interval since lastEvolutionMs before it launches runCycleNow on
 * the scope. Each successful cycle appends an EvolutionCycleResult to a history capped at 50
 * entries, which is saved as JSON in history.json, while the config lives in SharedPreferences.
 * Construction reads both back, restoring currentVersion and lastEvolutionMs from the history.
 */
package com.garlalin.agent.android.runtime

import android.content.SharedPreferences
import android.util.Log
import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.llm.LlmContentBlock
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Evolution engine that suggests agent improvements based on usage patterns (Ultra tier only).
 *
 * Collects metrics from conversations, asks the LLM (or the server as a fallback)
 * for improvements, keeps a version history and supports rollback to previous versions.
 */
class EvolutionEngine(
    private val storageDir: File,
    private val prefs: SharedPreferences,
    private val serverBaseUrlProvider: () -> String,
    private val authTokenProvider: () -> String?,
    private val subscriptionPlanProvider: () -> String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val conversationProvider: (() -> List<Conversation>)? = null,
    private val llmServiceProvider: (() -> LlmService)? = null,
    private val agentConfigProvider: (() -> AgentConfig)? = null,
    private val agentConfigUpdater: ((AgentConfig) -> Unit)? = null,
) {
    /**
     * ignoreUnknownKeys lets stored JSON with fields the classes lack still decode. encodeDefaults
     * writes default-valued fields too, so the saved form is complete.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val configKey = "evolution_config"
    /**
     * The file sits inside storageDir, which init creates before loadHistory reads the file.
     */
    private val historyFile = File(storageDir, "history.json")

    // MARK: - State

    var currentVersion: Int = 0
        /**
         * Restored by loadHistory as the highest stored version. It is then raised by
         * applyImprovements, replaced by a server result, or moved by rollback.
         */
        private set

    var lastEvolutionMs: Long? = null
        /**
         * Null means no successful cycle yet, which lets checkAndRunCycle launch at once.
         */
        private set

    var cycleStatus: EvolutionCycleStatus = EvolutionCycleStatus.IDLE
        /**
         * runCycleNow moves this through COLLECTING, ANALYZING and APPLYING to COMPLETED, or stops
         * at FAILED. Only reset returns it to IDLE.
         */
        private set

    var history: List<EvolutionCycleResult> = emptyList()
        private set

    var isRunning: Boolean = false
        /**
         * Written by start, stop and checkAndRunCycle. The cycle methods here decide on
         * config.enabled and the plan, not on this flag.
         */
        private set

    /**
     * Property initializers run in declaration order, so json and configKey declared above are
     * ready when loadConfig runs here.
     */
    var config: EvolutionConfig = loadConfig()
        private set

    /**
     * Runs after all property initializers, so loadHistory overwrites the default version and
     * timestamp.
     */
    init {
        storageDir.mkdirs()
        loadHistory()
    }

    // MARK: - Ultra Tier Check

    private val isUltraTier: Boolean
        get() = subscriptionPlanProvider() == "ultra"

    // MARK: - Configuration

    fun updateConfig(newConfig: EvolutionConfig) {
        // Memory is updated first. apply() then persists asynchronously, and loadConfig reads the
        // value back on the next construction.
        config = newConfig
        prefs.edit().putString(configKey, json.encodeToString(EvolutionConfig.serializer(), newConfig)).apply()
    }

    // MARK: - Lifecycle

    fun start() {
        // On a non-ultra plan start leaves isRunning as it was.
        if (!isUltraTier) return
        isRunning = config.enabled
    }

    fun stop() { isRunning = false }

    fun checkAndRunCycle() {
        if (!config.enabled) return
        if (!isUltraTier) return
        // This is set before the interval check, so it becomes true even when no cycle is
        // launched.
        isRunning = true

        // With cycleIntervalHours = 24, intervalMs is 86,400,000. A cycle 10 hours ago (36,000,000
        // ms elapsed) makes the check below return early.
        val intervalMs = config.cycleIntervalHours * 3600_000L
        if (lastEvolutionMs != null &&
            System.currentTimeMillis() - lastEvolutionMs!! < intervalMs) return

        // The launch is fire-and-forget. lastEvolutionMs only changes when a cycle succeeds, so
        // the interval check sees the previous success until then.
        scope.launch { runCycleNow() }
    }

    /**
     * Callable directly to skip the enabled and interval checks, but the ultra check below still
     * applies.
     */
    suspend fun runCycleNow() {
        val plan = subscriptionPlanProvider()
        Log.e("EvolutionEngine", "runCycleNow: plan=$plan isUltra=$isUltraTier")
        // A non-ultra plan ends the cycle as FAILED, not IDLE.
        if (!isUltraTier) { cycleStatus = EvolutionCycleStatus.FAILED; return }

        cycleStatus = EvolutionCycleStatus.COLLECTING
        // Without a provider the list is empty, and the cycle fails at the minimum-conversation
        // check below.
        val convos = conversationProvider?.invoke() ?: emptyList()
        val metrics = collectMetrics(convos)
        Log.e("EvolutionEngine", "Collected: ${metrics.totalConversations} convos, ${metrics.totalMessages} msgs, tools=${metrics.toolSuccessRate}")

        // With 0 or 1 conversations nothing is sent to the LLM or server, and no history is
        // written.
        if (metrics.totalConversations < 2) {
            Log.e("EvolutionEngine", "Not enough conversations for evolution")
            cycleStatus = EvolutionCycleStatus.FAILED
            return
        }

        cycleStatus = EvolutionCycleStatus.ANALYZING
        // An empty list here covers missing providers, missing or unparsable JSON and exceptions.
        // All of these lead to the server fallback.
        val improvements = generateImprovementsViaLlm(metrics)
        Log.e("EvolutionEngine", "LLM suggested ${improvements.size} improvements")

        if (improvements.isEmpty()) {
            // Fallback: try server endpoint
            val serverResult = callEvolutionEndpoint()
            if (serverResult != null) {
                cycleStatus = EvolutionCycleStatus.APPLYING
                // The server's version replaces currentVersion as-is, whether higher or lower.
                currentVersion = serverResult.version
                lastEvolutionMs = System.currentTimeMillis()
                // takeLast(50) keeps the newest 50 entries, so older ones are dropped before
                // saving.
                history = (history + serverResult).takeLast(50)
                saveHistory()
                cycleStatus = EvolutionCycleStatus.COMPLETED
                return
            }
            cycleStatus = EvolutionCycleStatus.FAILED
            Log.e("EvolutionEngine", "No improvements from LLM or server")
            return
        }

        cycleStatus = EvolutionCycleStatus.APPLYING
        // applyImprovements bumps the version, records the history entry and saves it.
        applyImprovements(improvements)
        cycleStatus = EvolutionCycleStatus.COMPLETED
        Log.e("EvolutionEngine", "Evolution cycle completed: v$currentVersion")
    }

    // MARK: - Metrics Collection

    private data class EvolutionMetrics(
        val toolSuccessRate: Double,
        val avgToolsPerConversation: Double,
        val totalConversations: Int,
        val totalMessages: Int,
        val commonTaskPatterns: List<String>,
        val satisfactionSignals: Int,
    )

    /**
     * Tool calls are counted from ToolResult blocks. Keywords and satisfaction come only from USER
     * text blocks.
     */
    private fun collectMetrics(convos: List<Conversation>): EvolutionMetrics {
        var totalMsgs = 0
        var totalToolCalls = 0
        var totalToolErrors = 0
        var totalToolsPerConvo = 0
        var satisfaction = 0
        val patterns = mutableMapOf<String, Int>()

        for (convo in convos) {
            val msgs = convo.sortedMessages
            totalMsgs += msgs.size

            var convoTools = 0
            for (msg in msgs) {
                for (block in msg.contentBlocks) {
                    when (block) {
                        is MessageContentBlock.ToolResult -> {
                            // Example: 10 results with 2 errors give a success rate of 8/10 = 0.8.
                            // No tool results at all give 1.0.
                            totalToolCalls++
                            convoTools++
                            if (block.isError) totalToolErrors++
                        }
                        is MessageContentBlock.Text -> {
                            if (msg.role == MessageRole.USER) {
                                val text = block.text.lowercase()
                                // Matching is by lowercase substring, each keyword at most once
                                // per block, so "finder" also counts for "find".
                                for (kw in listOf("search", "create", "schedule", "remind", "write", "analyze", "help", "find", "calculate", "translate")) {
                                    if (text.contains(kw)) patterns[kw] = (patterns[kw] ?: 0) + 1
                                }
                                // A block adds at most one satisfaction signal, however many
                                // positive words it holds.
                                val positive = listOf("thanks", "thank", "perfect", "great", "awesome", "спасибо", "отлично", "круто", "супер", "класс")
                                if (positive.any { text.contains(it) }) satisfaction++
                            }
                        }
                        else -> {}
                    }
                }
            }
            totalToolsPerConvo += convoTools
        }

        /**
         * The patterns are the top 5 keywords by count. The map keeps insertion order and the sort
         * is stable, so ties keep the order in which keywords were first seen.
         */
        return EvolutionMetrics(
            toolSuccessRate = if (totalToolCalls > 0) (totalToolCalls.toDouble() - totalToolErrors) / totalToolCalls.toDouble() else 1.0,
            avgToolsPerConversation = if (convos.isEmpty()) 0.0 else totalToolsPerConvo.toDouble() / convos.size,
            totalConversations = convos.size,
            totalMessages = totalMsgs,
            commonTaskPatterns = patterns.entries.sortedByDescending { it.value }.take(5).map { it.key },
            satisfactionSignals = satisfaction,
        )
    }

    // MARK: - LLM-Powered Improvement Generation

    private suspend fun generateImprovementsViaLlm(metrics: EvolutionMetrics): List<String> {
        // Both the LLM and the agent config are required. Without either, no prompt is built.
        val llm = llmServiceProvider?.invoke() ?: return emptyList()
        val cfg = agentConfigProvider?.invoke() ?: return emptyList()

        // The prompt asks for a suggested temperature and style as well, but only the improvements
        // array is read from the reply.
        val prompt = buildString {
            appendLine("You are an AI agent evolution engine. Analyze usage metrics and suggest improvements.")
            appendLine()
            appendLine("Current agent config:")
            appendLine("- Name: ${cfg.personaName}")
            appendLine("- Temperature: ${cfg.temperature}")
            appendLine("- Style: ${cfg.personaStyle}")
            appendLine("- Role: ${cfg.personaRole}")
            appendLine("- Max response tokens: ${cfg.maxResponseTokens}")
            appendLine()
            appendLine("Usage metrics:")
            appendLine("- Tool success rate: ${"%.1f".format(metrics.toolSuccessRate * 100)}%")
            appendLine("- Avg tools per conversation: ${"%.1f".format(metrics.avgToolsPerConversation)}")
            appendLine("- Total conversations: ${metrics.totalConversations}")
            appendLine("- Total messages: ${metrics.totalMessages}")
            appendLine("- Common task patterns: ${metrics.commonTaskPatterns.joinToString(", ")}")
            appendLine("- User satisfaction signals: ${metrics.satisfactionSignals}")
            appendLine()
            appendLine("Respond with a JSON object: {\"improvements\": [\"improvement 1\", ...], \"suggested_temperature\": 0.7, \"suggested_style\": \"friendly\"}")
            append("Only suggest changes that improve the user experience. Be conservative.")
        }

        try {
            // Text chunks are concatenated across the stream, and every other chunk type is
            // ignored.
            var response = ""
            llm.sendMessage(
                listOf(
                    LlmMessage(
                        role = LlmRole.USER,
                        content = listOf(LlmContentBlock.Text(prompt)),
                    )
                ),
                null,
                "You are an evolution engine that analyzes AI agent usage patterns and suggests improvements. Respond only in JSON.",
                null,
            ).collect { chunk ->
                if (chunk is LlmStreamChunk.Text) {
                    response += chunk.text
                }
            }

            Log.e("EvolutionEngine", "LLM response: ${response.take(300)}")

            // Parse JSON response
            val jsonMatch = Regex("""\{[\s\S]*\}""").find(response)
            // The regex is greedy, so it spans from the first "{" to the last "}". For 'Sure:
            // {"improvements":["a"]} ok' it yields {"improvements":["a"]}.
            if (jsonMatch != null) {
                val json = JSONObject(jsonMatch.value)
                // A missing improvements key gives an empty list. A non-string element makes
                // getString throw, which the catch below handles.
                val improvements = json.optJSONArray("improvements") ?: return emptyList()
                return (0 until improvements.length()).map { improvements.getString(it) }
            }
        } catch (e: Exception) {
            // JSON and streaming errors both end here, and the method returns an empty list.
            Log.e("EvolutionEngine", "LLM evolution error: ${e.message}")
        }
        return emptyList()
    }

    private fun applyImprovements(improvements: List<String>) {
        // Records the improvements as a new version; the agent config itself is left unchanged
        val newVersion = currentVersion + 1
        // LLM-based results always carry the fixed score 0.85 and no prompt delta.
        val result = EvolutionCycleResult(
            version = newVersion,
            improvements = improvements,
            score = 0.85,
        )
        currentVersion = newVersion
        lastEvolutionMs = System.currentTimeMillis()
        history = (history + result).takeLast(50)
        saveHistory()
        Log.e("EvolutionEngine", "Applied ${improvements.size} improvements → v$currentVersion")
    }

    // MARK: - History / Rollback

    fun getHistoryEntry(version: Int): EvolutionCycleResult? = history.find { it.version == version }

    /**
     * toList returns a new list, so the caller's snapshot does not change when history is
     * reassigned later.
     */
    fun snapshotHistory(): List<EvolutionCycleResult> = history.toList()

    /**
     * Only currentVersion moves. History, config and lastEvolutionMs stay as they are. An unknown
     * version returns false and changes nothing.
     */
    fun rollback(toVersion: Int): Boolean {
        val entry = getHistoryEntry(toVersion) ?: return false
        currentVersion = entry.version
        return true
    }

    /**
     * reset also persists the default config through updateConfig. Any failure deleting the file
     * is ignored.
     */
    fun reset() {
        history = emptyList()
        currentVersion = 0
        cycleStatus = EvolutionCycleStatus.IDLE
        lastEvolutionMs = null
        updateConfig(EvolutionConfig())
        runCatching { historyFile.delete() }
    }

    // MARK: - Server Evolution Endpoint

    private fun callEvolutionEndpoint(): EvolutionCycleResult? {
        // Network, URL and JSON failures all yield null, so runCycleNow marks the cycle FAILED.
        return try {
            val url = URL("${serverBaseUrlProvider()}/chat/evolve")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 60_000
            conn.readTimeout = 60_000
            authTokenProvider()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            conn.doOutput = true
            // The request body carries only the current version number.
            val body = """{"version":$currentVersion}"""
            conn.outputStream.use { it.write(body.toByteArray()) }

            // Any code other than 200 yields null without reading the response body.
            if (conn.responseCode == 200) {
                val responseText = conn.inputStream.bufferedReader().readText()
                val json = JSONObject(responseText)
                // A missing version defaults to currentVersion + 1, and a missing score defaults
                // to 0.0.
                EvolutionCycleResult(
                    version = json.optInt("version", currentVersion + 1),
                    improvements = json.optJSONArray("improvements")?.let { a ->
                        (0 until a.length()).map { json.getJSONArray("improvements").getString(it) }
                    } ?: emptyList(),
                    promptDelta = json.optString("prompt_delta", null),
                    score = json.optDouble("score", 0.0),
                )
            } else null
        } catch (_: Exception) { null }
    }

    // MARK: - Persistence

    private fun loadConfig(): EvolutionConfig {
        // A missing or undecodable stored value falls back to default settings.
        val raw = prefs.getString(configKey, null) ?: return EvolutionConfig()
        return runCatching { json.decodeFromString(EvolutionConfig.serializer(), raw) }.getOrDefault(EvolutionConfig())
    }

    private fun loadHistory() {
        if (!historyFile.exists()) return
        history = runCatching {
            json.decodeFromString(
                ListSerializer(EvolutionCycleResult.serializer()),
                historyFile.readText(),
            )
        }.getOrDefault(emptyList())
        // The version is restored as the maximum in history, not the last entry. After a rollback
        // and a restart, currentVersion therefore returns to the highest version.
        currentVersion = history.maxOfOrNull { it.version } ?: 0
        // An empty or undecodable history leaves this null.
        lastEvolutionMs = history.maxOfOrNull { it.timestampMs }
    }

    private fun saveHistory() {
        // Write failures are swallowed, so the in-memory history stays ahead of the file until the
        // next successful save.
        runCatching {
            historyFile.parentFile?.mkdirs()
            historyFile.writeText(
                json.encodeToString(
                    ListSerializer(EvolutionCycleResult.serializer()),
                    history,
                )
            )
        }
    }
}
