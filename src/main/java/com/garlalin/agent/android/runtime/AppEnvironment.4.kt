package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.state.AndroidSkillDefinition
import com.garlalin.agent.android.state.ChannelRegistrySnapshot
import com.garlalin.agent.android.state.ExtensionsSnapshot
import com.garlalin.agent.android.state.ExtensionsStore
import com.garlalin.agent.android.state.JsonFileWorkflowStore
import com.garlalin.agent.android.state.KnowledgeBaseStore
import com.garlalin.agent.android.state.KnowledgeDocument
import com.garlalin.agent.android.state.MemoryEntry
import com.garlalin.agent.android.state.MemoryStats
import com.garlalin.agent.android.state.MemoryStore
import com.garlalin.agent.android.state.ScriptedToolDefinition
import com.garlalin.agent.android.state.ScriptedToolStore
import com.garlalin.agent.android.state.ToolSecretStore
import com.garlalin.agent.android.state.WorkflowRunRecord
import com.garlalin.agent.android.tools.ProactiveToolManager
import com.garlalin.agent.android.tools.ScheduledTaskService
import com.garlalin.agent.android.tools.ToolCatalog
import com.garlalin.agent.android.tools.ToolCatalogEntry
import com.garlalin.agent.android.tools.ToolCategory
import com.garlalin.agent.android.tools.WorkflowExecutionResult
import com.garlalin.agent.android.tools.WorkflowRunner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder of the agent's stores and services; every accessor except
 * channelRegistrySnapshot calls ensureInitialized before touching a lateinit field, so reading a
 * field first would throw UninitializedPropertyAccessException.
 */
object AppEnvironment {
    /** Refresh signal for knowledge-base observers. */
    private val knowledgeBaseRefreshTokenBacking = MutableStateFlow(0)
    /**
     * Exposed read-only so observers cannot bump the token themselves; only this object changes
     * the backing value.
     */
    val knowledgeBaseRefreshToken: StateFlow<Int> get() = knowledgeBaseRefreshTokenBacking.asStateFlow()
    private lateinit var memoryStoreBacking: MemoryStore
    private lateinit var knowledgeBaseStoreBacking: KnowledgeBaseStore
    /**
     * Internal rather than private, so code in the same module can reach the manager without going
     * through ensureInitialized.
     */
    internal lateinit var proactiveToolManagerBacking: ProactiveToolManager
    val proactiveToolManager: ProactiveToolManager
        get() {
            ensureInitialized()
            return proactiveToolManagerBacking
        }

    val memoryStore: MemoryStore get() { ensureInitialized(); return memoryStoreBacking }
    private lateinit var scriptedToolStoreBacking: ScriptedToolStore
    val scriptedToolStore: ScriptedToolStore get() { ensureInitialized(); return scriptedToolStoreBacking }

    val knowledgeBaseStore: KnowledgeBaseStore

        get() {
            ensureInitialized()
            return knowledgeBaseStoreBacking
        }

    fun listKnowledgeBaseDocuments(): List<KnowledgeDocument> {
        ensureInitialized()
        return knowledgeBaseStoreBacking.listDocuments()
    }

    /** Removes a knowledge-base document; fails if no document has the given id. */
    fun removeKnowledgeBaseDocument(documentId: String): Result<Unit> {
        ensureInitialized()
        return runCatching {
            // removeDocument reports absence as false; check turns that into an
            // IllegalStateException that runCatching wraps as a failure.
            check(knowledgeBaseStoreBacking.removeDocument(documentId)) { "Document not found: $documentId" }
        }
    }
    private lateinit var scheduledTaskServiceBacking: ScheduledTaskService

    /** Service that manages scheduled tasks. */
    val scheduledTaskService: ScheduledTaskService

        get() {
            ensureInitialized()
            return scheduledTaskServiceBacking
        }

    private lateinit var workflowStoreBacking: JsonFileWorkflowStore
    private lateinit var workflowRunnerBacking: WorkflowRunner
    suspend fun runWorkflow(workflowId: String, initialContext: Map<String, String> = emptyMap()): Result<WorkflowExecutionResult> {
        ensureInitialized()
        return runCatching {
            // An unknown id becomes a failed Result rather than a thrown exception, because
            // error() runs inside runCatching.
            val workflow = workflowStoreBacking.get(workflowId) ?: error("Workflow '$workflowId' not found.")
            val result = workflowRunnerBacking.execute(workflow, initialContext)
            // A run is recorded only when execute returns; an exception from the runner skips
            // recordRun and comes back as a failed Result instead.
            workflowStoreBacking.recordRun(
                WorkflowRunRecord(
                    workflowId = workflow.id,
                    success = result.success,
                    output = result.output,
                    errors = result.errors,
                    nodesExecuted = result.nodesExecuted,
                )
            )
            result
        }
    }
    private lateinit var toolCatalogBacking: ToolCatalog
    private lateinit var extensionsStoreBacking: ExtensionsStore
    private lateinit var skillCatalogBacking: SkillCatalog
    private lateinit var toolSecretStoreBacking: ToolSecretStore
    private lateinit var memoryManagerBacking: MemoryManager
    fun extensionsSnapshot(): ExtensionsSnapshot {
        ensureInitialized()
        return extensionsStoreBacking.snapshot()
    }

    val skillCatalog: SkillCatalog

        get() {
            ensureInitialized()
            return skillCatalogBacking
        }

    val memoryManager: MemoryManager

        get() {
            ensureInitialized()
            return memoryManagerBacking
        }

    fun channelRegistrySnapshot(): ChannelRegistrySnapshot {
        // Unlike the other accessors, this does not call ensureInitialized first.
        return getChannelRegistryStore().snapshot()
    }

    fun listScriptedTools(): List<ScriptedToolDefinition> {
        ensureInitialized()
        return scriptedToolStoreBacking.listTools()
    }

    fun memoryStats(): MemoryStats {
        ensureInitialized()
        return memoryStoreBacking.stats()
    }

    fun recentMemories(limit: Int = 3): List<MemoryEntry> {
        ensureInitialized()
        // Limits of zero or below are raised to 1, so at least one entry is requested;
        // recentMemories(0) asks for 1.
        return memoryStoreBacking.list(limit = limit.coerceAtLeast(1))
    }

    /**
     * Returns whatever the catalog reports for activate or deactivate.
     */
    fun setToolEnabled(name: String, enabled: Boolean): Boolean {
        ensureInitialized()
        return if (enabled) {
            toolCatalogBacking.activate(name)
        } else {
            toolCatalogBacking.deactivate(name)
        }
    }

    fun installMarketplaceSkill(skill: AndroidSkillDefinition) {
        ensureInitialized()
        extensionsStoreBacking.upsertSkill(skill)
    }

    fun uninstallMarketplaceSkill(name: String): Boolean {
        ensureInitialized()
        return extensionsStoreBacking.removeSkill(name)
    }

    fun installMarketplaceTool(definition: ScriptedToolDefinition): ScriptedToolDefinition {
        ensureInitialized()
        val installed = if (scriptedToolStoreBacking.getTool(definition.name) == null) {
            scriptedToolStoreBacking.createTool(definition)
        } else {
            scriptedToolStoreBacking.updateTool(
                definition.name,
                "Updated from marketplace install",
                listOf("description", "parameters", "script", "mode", "requiredSecrets"),
            ) {
                // Reinstalling over an existing tool replaces its definition fields and forces it
                // back to enabled, so a user who had disabled the tool gets it active again after
                // a marketplace update.
                it.copy(
                    description = definition.description,
                    parameterNames = definition.parameterNames,
                    parameterDescriptions = definition.parameterDescriptions,
                    requiredParameters = definition.requiredParameters,
                    script = definition.script,
                    requiredSecrets = definition.requiredSecrets,
                    enabled = true,
                    mode = definition.mode,
                    proactiveIntervalSeconds = definition.proactiveIntervalSeconds,
                )
            }
        }
        // Catalog registration runs on both the create and update paths, so the catalog entry's
        // description and required parameters follow the stored tool after every install.
        toolCatalogBacking.register(
            ToolCatalogEntry(
                name = installed.name,
                description = installed.description,
                category = ToolCategory.CUSTOM,
                requiredParameters = installed.parameterNames.toSet(),
                background = false,
            )
        )
        // Activation comes after registration because the catalog can only activate a name it
        // already holds; an install therefore always leaves the tool active.
        toolCatalogBacking.activate(installed.name)
        return installed
    }

    fun uninstallMarketplaceTool(name: String): Boolean {
        ensureInitialized()
        // Catalog and secret cleanup happen only when the store actually deleted the tool, so
        // uninstalling an unknown name leaves the catalog and secrets unchanged and returns false.
        val removed = scriptedToolStoreBacking.deleteTool(name)
        if (removed) {
            toolCatalogBacking.unregister(name)
            toolSecretStoreBacking.deleteSecrets(name)
        }
        return removed
    }

    fun toolSecrets(name: String): Map<String, String> {
        ensureInitialized()
        return toolSecretStoreBacking.getSecrets(name)
    }

    fun saveToolSecrets(name: String, secrets: Map<String, String>) {
        ensureInitialized()
        toolSecretStoreBacking.saveSecrets(name, secrets)
    }
}
