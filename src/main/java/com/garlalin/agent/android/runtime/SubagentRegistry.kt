/*
 * Keeps sub-agent runs in an in-memory map keyed by id and, after each change, writes the whole
 * map as one JSON list to SharedPreferences. A run is created by spawn, moved to a finished state
 * by complete, fail or timeout, and flagged by markAnnounceProcessed once its result reaches the
 * parent. Only finished, announced runs can be trimmed in save or removed in cleanup. The
 * constructor loads stored state before any other call and turns runs left RUNNING into failures.
 * The query methods read only the map and never touch storage.
 */
package com.garlalin.agent.android.runtime

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Manages sub-agent lifecycle.
 * Persists to SharedPreferences via kotlinx.serialization.
 *
 * Lifecycle: register → running → completed/failed → announced → cleaned up
 */
class SubagentRegistry(private val prefs: SharedPreferences) {

    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
     */
    constructor(context: Context) : this(context.getSharedPreferences("subagent_registry", 0))

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults writes
     * fields that hold default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val storageKey = "subagent_registry_runs"
    /**
     * The cap counts only finished, announced runs, so running or unannounced runs are never
     * trimmed.
     */
    private val maxStoredRuns = 50

    // In-memory state for fast access
    private var runs = mutableMapOf<String, SubagentRun>()

    /**
     * Loading in init means every method sees the persisted runs from its first call.
     */
    init {
        load()
    }

    // ── Registration ──────────────────────────────────────────────────────────

    fun spawn(
        id: String = UUID.randomUUID().toString(),
        parentAgentId: String,
        agentId: String,
        task: String,
        complexity: String = "medium",
        label: String? = null,
        childConversationId: String? = null,
        parentConversationId: String? = null,
        cleanup: String = "keep",
        timeoutSeconds: Int = 300,
    ): SubagentRun {
        val run = SubagentRun(
            id = id,
            parentAgentId = parentAgentId,
            agentId = agentId,
            task = task,
            complexity = complexity,
            label = label,
            childConversationId = childConversationId,
            parentConversationId = parentConversationId,
            cleanup = cleanup,
            timeoutSeconds = timeoutSeconds,
        )
        // A run with an existing id is overwritten without warning.
        runs[id] = run
        save()
        return run
    }

    /** Mark a run as completed with its result. */
    fun complete(id: String, result: String, iterations: Int) {
        // An unknown id is ignored without error, here and in fail and markAnnounceProcessed.
        val run = runs[id] ?: return
        run.status = SubagentStatus.COMPLETED
        run.result = result
        run.completedAtMs = System.currentTimeMillis()
        run.iterations = iterations
        save()
    }

    /** Mark a run as failed. */
    fun fail(id: String, error: String) {
        val run = runs[id] ?: return
        run.status = SubagentStatus.FAILED
        run.error = error
        run.completedAtMs = System.currentTimeMillis()
        save()
    }

    /** Mark a run as timed out. */
    fun timeout(id: String) {
        // The run is stored as FAILED with a fixed message, not as TIMEOUT.
        fail(id, "Sub-agent timed out")
    }

    /** Mark announce as delivered to parent. */
    fun markAnnounceProcessed(id: String) {
        val run = runs[id] ?: return
        run.announceDelivered = true
        save()
    }

    /** Get completed or failed runs whose results haven't been announced to the parent. */
    fun unprocessedAnnounces(parentConversationId: String): List<SubagentRun> {
        // Oldest completion comes first, and runs without completedAtMs sort last through
        // Long.MAX_VALUE.
        return runs.values.filter {
            (it.status == SubagentStatus.COMPLETED || it.status == SubagentStatus.FAILED) &&
            !it.announceDelivered &&
            it.parentConversationId == parentConversationId
        }.sortedBy { it.completedAtMs ?: Long.MAX_VALUE }
    }

    // ── Queries ───────────────────────────────────────────────────────────────

    fun getRun(id: String): SubagentRun? = runs[id]

    /**
     * Newest start first.
     */
    fun runsForParent(parentAgentId: String): List<SubagentRun> {
        return runs.values
            .filter { it.parentAgentId == parentAgentId }
            .sortedByDescending { it.startedAtMs }
    }

    fun activeRuns(): List<SubagentRun> {
        return runs.values.filter { it.status == SubagentStatus.RUNNING }
    }

    /**
     * A missing completedAtMs counts as 0, so such runs sort to the end, and failed runs are
     * excluded.
     */
    fun recentCompleted(limit: Int = 10): List<SubagentRun> {
        return runs.values
            .filter { it.status == SubagentStatus.COMPLETED }
            .sortedByDescending { it.completedAtMs ?: 0L }
            .take(limit)
    }

    /** List runs with optional kind filter and limit. */
    fun listRuns(kind: String = "all", limit: Int = 20): List<SubagentRun> {
        // Any unrecognized kind, not only "all", falls through to every run.
        val filtered = when (kind) {
            "active" -> runs.values.filter { it.status == SubagentStatus.RUNNING }
            "completed" -> runs.values.filter { it.status == SubagentStatus.COMPLETED }
            "failed" -> runs.values.filter { it.status == SubagentStatus.FAILED }
            else -> runs.values.toList()
        }
        return filtered.sortedByDescending { it.startedAtMs }.take(limit)
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    fun cleanup() {
        // 86,400,000 ms is 24 hours. A missing completedAtMs becomes Long.MAX_VALUE, so such runs
        // are never past the cutoff.
        val cutoffMs = System.currentTimeMillis() - 86_400_000L
        val toRemove = runs.filter { (_, run) ->
            (run.status == SubagentStatus.COMPLETED || run.status == SubagentStatus.FAILED) &&
            run.announceDelivered &&
            (run.completedAtMs ?: Long.MAX_VALUE) < cutoffMs
        }.keys
        // toRemove is the key set of a filtered copy, so removing entries from runs does not
        // disturb this loop.
        toRemove.forEach { runs.remove(it) }
        if (toRemove.isNotEmpty()) save()
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private fun save() {
        // Example: with 53 announced finished runs sorted newest completion first, drop(50)
        // removes the 3 that completed earliest.
        val trimmable = runs.values
            .filter { (it.status == SubagentStatus.COMPLETED || it.status == SubagentStatus.FAILED) && it.announceDelivered }
            .sortedByDescending { it.completedAtMs ?: 0L }
        if (trimmable.size > maxStoredRuns) {
            trimmable.drop(maxStoredRuns).forEach { runs.remove(it.id) }
        }

        val data = json.encodeToString(
            ListSerializer(SubagentRun.serializer()),
            runs.values.toList()
        )
        // apply writes in the background, and the in-memory map already holds the change.
        prefs.edit().putString(storageKey, data).apply()
    }

    private fun load() {
        val data = prefs.getString(storageKey, null) ?: return
        // Corrupt or incompatible JSON gives null and leaves the map empty instead of throwing.
        val runList = json.runCatching {
            decodeFromString(ListSerializer(SubagentRun.serializer()), data)
        }.getOrNull() ?: return
        runs = runList.associateBy { it.id }.toMutableMap()

        // These changes are not saved here; they reach storage at the next save.
        for (run in runs.values.filter { it.status == SubagentStatus.RUNNING }) {
            run.status = SubagentStatus.FAILED
            run.error = "Interrupted by app restart"
            run.completedAtMs = System.currentTimeMillis()
        }
    }
}
