/*
 * Runs scripted tools marked as proactive as background polling loops, one coroutine per trimmed
 * tool name. start checks the definition, reserves a lazy job in the task map under the lock,
 * makes sure the tool has its own conversation, sets the stored running flag and then starts the
 * job. Each loop sleeps, runs the check and classifies the result as silent, alert or error.
 * Alerts become a notification and a message in a conversation, and five errors in a row stop the
 * loop. The persisted running flag lets reconnectIfNeeded start flagged tools again, and stop
 * cancels and joins the job before clearing that flag.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.state.ProactiveToolStateStore
import com.garlalin.agent.android.state.ScriptedToolDefinition
import com.garlalin.agent.android.state.ScriptedToolStore
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * repositoryProvider and runtimeProvider are called at each use rather than once, so every step
 * gets whatever instance they return at that moment. sleep receives milliseconds, and
 * maxConcurrent caps how many entries the task map may hold.
 */
class ProactiveToolManager(
    private val stateStore: ProactiveToolStateStore,
    private val scriptedToolStore: ScriptedToolStore,
    private val repositoryProvider: () -> ConversationRepository,
    private val runtimeProvider: () -> AgentRuntimeContract,
    private val notificationService: NotificationService = NoOpNotificationService(),
    private val checkRunner: ProactiveToolCheckRunner,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val maxConcurrent: Int = 5
) {
    // Lenient parsing lets loosely formatted script output still be read as a JSON object, and
    // unknown keys are ignored.
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    // Guards both tasks and stats. It is only held in short non-suspending blocks, so no coroutine
    // waits on it across a suspension.
    private val lock = Any()
    // Holds one job per tool name. The entry is removed by stop, by a failed start, or by the
    // loop's own finally block.
    private val tasks = mutableMapOf<String, Job>()
    // Stats live only in memory and are kept after a tool stops, so status can still report its
    // last run and last error.
    private val stats = mutableMapOf<String, ProactiveToolStats>()

    companion object {
        // The default runner executes the script with an empty argument object and a context that
        // carries the conversation id.
        fun defaultCheckRunner(scriptedRuntime: RhinoScriptedToolRuntime): ProactiveToolCheckRunner =
            object : ProactiveToolCheckRunner {
                override suspend fun run(definition: ScriptedToolDefinition, conversationId: String): ToolResult =
                    scriptedRuntime.execute(definition, buildJsonObject {}, ToolExecutionContext(conversationId))
            }
    }

    // A second start for a name that is already registered returns success, not failure. An
    // exception from conversation setup propagates to the caller after the reservation is undone.
    suspend fun start(toolName: String): Result<String> {
        val normalizedName = toolName.trim()
        if (normalizedName.isBlank()) {
            return Result.failure(IllegalArgumentException("Missing tool_name."))
        }
        val definition = scriptedToolStore.getTool(normalizedName)
            ?: return Result.failure(IllegalArgumentException("Tool '$normalizedName' not found."))
        if (!definition.isProactive) {
            return Result.failure(IllegalArgumentException("Tool '$normalizedName' is not configured for proactive mode."))
        }
        if (!definition.isEnabled) {
            return Result.failure(IllegalArgumentException("Tool '$normalizedName' is disabled. Enable it before starting proactive mode."))
        }

        // The job is created unstarted and stored under the same lock as the capacity and
        // duplicate checks, so two concurrent starts of the same name cannot both pass.
        val job = synchronized(lock) {
            // synchronized is inline, so these returns leave start itself, and the job is never
            // created.
            if (tasks.containsKey(normalizedName)) {
                return Result.success("Proactive tool '$normalizedName' is already running.")
            }
            // The cap counts reserved jobs whose conversation is still being prepared, not only
            // loops that are running.
            if (tasks.size >= maxConcurrent) {
                return Result.failure(IllegalStateException("Maximum $maxConcurrent proactive tools can run at once."))
            }
            scope.launch(start = CoroutineStart.LAZY) {
                runLoop(normalizedName)
            }.also { tasks[normalizedName] = it }
        }

        // ensureConversation suspends, so it runs outside the lock. On failure the unstarted job
        // is dropped and cancelled so the same name can be started again.
        val conversationId = try {
            ensureConversation(definition)
        } catch (e: Throwable) {
            synchronized(lock) { tasks.remove(normalizedName) }
            job.cancel()
            throw e
        }
        // The flag and the stats reset are written before the loop starts, so its first outcome
        // cannot be overwritten by this reset.
        stateStore.setRunning(normalizedName, true)
        updateStats(normalizedName) { current ->
            current.copy(
                status = ProactiveToolStatus.RUNNING,
                consecutiveErrors = 0,
                lastError = null
            )
        }
        // The job starts only after it is registered in tasks, so its finally always removes the
        // current entry.
        job.start()
        return Result.success(
            "Started proactive tool '$normalizedName' (interval: ${definition.proactiveIntervalSeconds ?: 30}s, conversation: $conversationId)."
        )
    }

    suspend fun stop(toolName: String): Result<String> {
        val normalizedName = toolName.trim()
        if (normalizedName.isBlank()) {
            return Result.failure(IllegalArgumentException("Missing tool_name."))
        }
        // The entry is removed under the lock but joined outside it, because the loop's finally
        // needs the same lock. cancelAndJoin returns only after that finally has run.
        val existing = synchronized(lock) { tasks.remove(normalizedName) }
        existing?.cancelAndJoin()
        val state = stateStore.getState(normalizedName)
        // A stale persisted flag with no live job still counts as running, so stop clears it and
        // succeeds. It fails only when there is neither a job nor a flag.
        if (existing == null && state?.isRunning != true) {
            return Result.failure(IllegalArgumentException("Proactive tool '$normalizedName' is not running."))
        }
        stateStore.setRunning(normalizedName, false)
        updateStats(normalizedName) { current ->
            current.copy(status = ProactiveToolStatus.STOPPED)
        }
        return Result.success("Stopped proactive tool '$normalizedName'.")
    }

    // Builds a plain-text report for every proactive tool, or for one named tool. Stats are shown
    // as defaults for tools that have not run in this process.
    fun status(toolName: String? = null): String {
        val tools = if (toolName.isNullOrBlank()) {
            scriptedToolStore.listTools().filter { it.isProactive }
        } else {
            val definition = scriptedToolStore.getTool(toolName.trim())
            // An unknown name and a non-proactive name both give an empty list, so both get the
            // "not a proactive tool" reply.
            definition?.takeIf { it.isProactive }?.let(::listOf) ?: emptyList()
        }
        if (tools.isEmpty()) {
            return if (toolName.isNullOrBlank()) {
                "No proactive tools configured."
            } else {
                "Tool '${toolName.trim()}' is not a proactive tool."
            }
        }

        return buildString {
            append("Proactive tools (${tools.size}):")
            append('\n')
            append('\n')
            tools.forEach { definition ->
                val state = stateStore.getState(definition.name)
                val toolStats = snapshotStats()[definition.name] ?: ProactiveToolStats()
                append("- ${definition.name}")
                append('\n')
                append("  Status: ${toolStats.status.name.lowercase()}")
                append('\n')
                append("  Enabled: ${definition.isEnabled}")
                append('\n')
                append("  Interval: ${definition.proactiveIntervalSeconds ?: 30}s")
                append('\n')
                append("  Conversation: ${state?.conversationId ?: "(not assigned)"}")
                append('\n')
                // This is the persisted flag, which can differ from Status, for example when a
                // flag was stored but no loop has run yet in this process.
                append("  Running flag: ${state?.isRunning == true}")
                append('\n')
                append("  Runs: ${toolStats.runCount}, alerts: ${toolStats.alertCount}, errors: ${toolStats.errorCount}")
                append('\n')
                toolStats.lastRunAt?.let {
                    append("  Last run: $it")
                    append('\n')
                }
                toolStats.lastAlertAt?.let {
                    append("  Last alert: $it")
                    append('\n')
                }
                toolStats.lastError?.let {
                    append("  Last error: $it")
                    append('\n')
                }
            }
        }.trimEnd()
    }

    // Launches start for each tool whose stored state is flagged as running. Each result is
    // ignored, so a start that fails validation leaves the stored flag as it was.
    fun reconnectIfNeeded() {
        stateStore.snapshot().filter { it.isRunning }.forEach { state ->
            scope.launch {
                start(state.toolName)
            }
        }
    }

    // Returns a copy, so callers can read it without holding the lock while loops keep updating
    // stats.
    fun snapshotStats(): Map<String, ProactiveToolStats> {
        synchronized(lock) {
            return stats.toMap()
        }
    }

    private suspend fun runLoop(toolName: String) {
        try {
            while (true) {
                // The definition is read again on every cycle, so edits to the interval, the
                // instructions or the enabled flag take effect on the next pass.
                val definition = scriptedToolStore.getTool(toolName)
                if (definition == null) {
                    handleTerminalError(toolName, "Tool '$toolName' no longer exists.")
                    return
                }
                if (!definition.isEnabled) {
                    handleTerminalStop(toolName, "Tool '$toolName' was disabled and stopped.")
                    return
                }

                // A null interval becomes 30 s. A value of 2 is raised to 5 s, and 7200 is lowered
                // to 3600 s.
                val intervalSeconds = (definition.proactiveIntervalSeconds ?: 30).coerceIn(5, 3600)
                try {
                    // The loop sleeps before it checks, so the first check runs one interval after
                    // start.
                    sleep(intervalSeconds.toLong() * 1000L)
                } catch (_: CancellationException) {
                    // Cancellation while waiting ends the loop without an error.
                    break
                }

                // Cancellation is rethrown so stop can end a check in progress. Any other
                // exception, including a failure while routing an alert, is recorded as an Error
                // outcome.
                val outcome = try {
                    val conversationId = ensureConversation(definition)
                    val result = checkRunner.run(definition, conversationId)
                    parseCheckOutcome(result).also {
                        if (it is ProactiveCheckOutcome.Alert) routeAlert(definition, it, conversationId)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ProactiveCheckOutcome.Error(e.message ?: e.toString())
                }
                val now = Instant.now()
                when (outcome) {
                    is ProactiveCheckOutcome.Alert -> {
                        updateStats(toolName) { current ->
                            current.copy(
                                status = ProactiveToolStatus.RUNNING,
                                lastRunAt = now,
                                lastAlertAt = now,
                                runCount = current.runCount + 1,
                                alertCount = current.alertCount + 1,
                                consecutiveErrors = 0,
                                lastError = null
                            )
                        }
                    }
                    ProactiveCheckOutcome.Silent -> {
                        updateStats(toolName) { current ->
                            current.copy(
                                status = ProactiveToolStatus.RUNNING,
                                lastRunAt = now,
                                runCount = current.runCount + 1,
                                consecutiveErrors = 0,
                                lastError = null
                            )
                        }
                    }
                    is ProactiveCheckOutcome.Error -> {
                        // Any Alert or Silent outcome resets the consecutive count. The fifth
                        // error in a row ends the loop with status ERRORED.
                        val shouldStop = updateStatsForError(toolName, outcome.message, now)
                        if (shouldStop) {
                            handleTerminalError(
                                toolName,
                                "Tool auto-stopped after 5 consecutive errors. Last error: ${outcome.message}"
                            )
                            return
                        }
                    }
                }
            }
        } finally {
            // This runs on every exit path, whether return, break, cancellation or an exception,
            // so a finished loop never stays registered.
            synchronized(lock) {
                tasks.remove(toolName)
            }
        }
    }

    private suspend fun routeAlert(
        definition: ScriptedToolDefinition,
        outcome: ProactiveCheckOutcome.Alert,
        fallbackConversationId: String
    ) {
        // A conversation id supplied by the script is used only if that conversation still exists.
        // Otherwise the alert goes to the tool's own conversation.
        val conversationId = outcome.conversationId
            ?.takeIf { repositoryProvider().getConversation(it) != null }
            ?: fallbackConversationId
        // The notification body is cut to the first 180 characters, while the full alert text is
        // sent into the conversation.
        notificationService.schedule(
            "Proactive: ${definition.name}",
            outcome.alert.take(180),
            1
        )
        runtimeProvider().sendMessage(
            conversationId,
            "Proactive alert from ${definition.name}:\n${outcome.alert}"
        )
    }

    // The stored conversation is reused and its title and system prompt are brought in line with
    // the definition. Blank instructions become a null prompt. If the stored id no longer
    // resolves, a new conversation is created and its id is stored in place of the old one.
    private suspend fun ensureConversation(definition: ScriptedToolDefinition): String {
        val systemPrompt = definition.proactiveInstructions?.takeIf { it.isNotBlank() }
        val existingState = stateStore.getState(definition.name)
        val existingConversation = existingState?.conversationId?.let { repositoryProvider().getConversation(it) }
        if (existingConversation != null) {
            if (existingConversation.systemPrompt != systemPrompt || existingConversation.title != proactiveConversationTitle(definition.name)) {
                repositoryProvider().upsertConversation(
                    existingConversation.copy(
                        title = proactiveConversationTitle(definition.name),
                        systemPrompt = systemPrompt
                    )
                )
            }
            return existingConversation.id
        }

        val created = repositoryProvider().createConversation(
            Conversation(
                title = proactiveConversationTitle(definition.name),
                systemPrompt = systemPrompt
            )
        )
        stateStore.setConversationId(definition.name, created.id)
        return created.id
    }

    // Used when the tool was disabled. It records STOPPED rather than ERRORED but still stores the
    // message as lastError and posts a notification, as handleTerminalError does.
    private suspend fun handleTerminalStop(toolName: String, message: String) {
        stateStore.setRunning(toolName, false)
        updateStats(toolName) { current ->
            current.copy(
                status = ProactiveToolStatus.STOPPED,
                lastError = message
            )
        }
        notificationService.schedule(
            "Proactive: $toolName",
            message.take(180),
            1
        )
    }

    private suspend fun handleTerminalError(toolName: String, message: String) {
        stateStore.setRunning(toolName, false)
        updateStats(toolName) { current ->
            current.copy(
                status = ProactiveToolStatus.ERRORED,
                lastError = message
            )
        }
        notificationService.schedule(
            "Proactive: $toolName",
            message.take(180),
            1
        )
    }

    // The update function runs while the lock is held, so it must stay short and must not call
    // back into this class.
    private fun updateStats(toolName: String, update: (ProactiveToolStats) -> ProactiveToolStats) {
        synchronized(lock) {
            val current = stats[toolName] ?: ProactiveToolStats()
            stats[toolName] = update(current)
        }
    }

    // The new count and the threshold check happen under the same lock, so the value compared
    // against 5 is the one just written.
    private fun updateStatsForError(toolName: String, error: String, at: Instant): Boolean {
        synchronized(lock) {
            val current = stats[toolName] ?: ProactiveToolStats()
            val updated = current.copy(
                status = ProactiveToolStatus.RUNNING,
                lastRunAt = at,
                runCount = current.runCount + 1,
                errorCount = current.errorCount + 1,
                consecutiveErrors = current.consecutiveErrors + 1,
                lastError = error
            )
            stats[toolName] = updated
            return updated.consecutiveErrors >= 5
        }
    }

    // Empty output and the literal texts null, undefined and false count as silent. Anything else
    // is an alert, so an output of true gives an alert whose text is "true".
    private fun parseCheckOutcome(result: ToolResult): ProactiveCheckOutcome {
        if (result.isError) {
            return ProactiveCheckOutcome.Error(result.content)
        }
        val output = result.content.trim()
        if (output.isEmpty() || output == "null" || output == "undefined" || output == "false") {
            return ProactiveCheckOutcome.Silent
        }
        return parseAlertOutput(output)
    }

    // An object such as {"alert":"Door open","conversationId":"c1"} gives alert text "Door open"
    // routed to c1. Output that is not a JSON object, or that has a blank or missing alert field,
    // uses the raw text as the alert.
    private fun parseAlertOutput(raw: String): ProactiveCheckOutcome.Alert {
        val element = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
        if (element == null) {
            return ProactiveCheckOutcome.Alert(alert = raw)
        }
        return ProactiveCheckOutcome.Alert(
            alert = stringOrNull(element, "alert")?.takeIf { it.isNotBlank() } ?: raw,
            conversationId = stringOrNull(element, "conversationId")?.takeIf { it.isNotBlank() }
        )
    }
}

/**
 * The same title is used when creating a conversation and when checking an existing one, so a
 * mismatch triggers an update.
 */
private fun proactiveConversationTitle(name: String): String = "Proactive: $name"

private fun stringOrNull(element: JsonObject, key: String): String? = element.string(key)
