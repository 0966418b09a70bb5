package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.account.AuthSessionManager
import com.garlalin.agent.android.billing.BillingManager
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.runtime.ExecutionLaneManager
import com.garlalin.agent.android.mcp.AndroidMcpManager
import com.garlalin.agent.android.mesh.DeviceMeshManager
import com.garlalin.agent.android.plugin.AndroidPluginManager
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.ChannelRegistryStore
import com.garlalin.agent.android.state.JsonFileWorkflowStore
import com.garlalin.agent.android.state.KnowledgeDocument
import com.garlalin.agent.android.state.McpCredentialStore
import com.garlalin.agent.android.state.ScriptedToolStore
import com.garlalin.agent.android.state.TodoStore
import com.garlalin.agent.android.state.ToolSecretStore
import com.garlalin.agent.android.state.UploadedFilesStore
import com.garlalin.agent.android.state.WorkflowStore
import com.garlalin.agent.android.tools.RhinoScriptedToolRuntime
import com.garlalin.agent.android.tools.ScriptedAndroidTool
import com.garlalin.agent.android.tools.ToolCatalog
import com.garlalin.agent.android.update.AppUpdateChecker
import com.garlalin.agent.android.voice.WakeWordManager
import kotlinx.coroutines.flow.MutableStateFlow

// Holds the environment's services; each accessor makes sure initialisation has run
// first. Also reacts when knowledge-base documents are added or removed.
object AppEnvironment {
    /**
     * These fields are assigned during initialisation. Reading one before that throws, which is
     * why every getter calls ensureInitialized() first. scriptedToolStoreBacking and
     * meshGatewayBacking have no public getter and are used only inside this object.
     */
    private lateinit var settingsStoreBacking: AppSettingsStore
    private lateinit var channelRegistryStoreBacking: ChannelRegistryStore
    private lateinit var repositoryBacking: ConversationRepository
    private lateinit var runtimeBacking: AgentRuntimeContract
    private lateinit var providerFactoryBacking: AndroidProviderFactory
    private lateinit var authSessionManagerBacking: AuthSessionManager
    private lateinit var billingManagerBacking: BillingManager
    private lateinit var updateCheckerBacking: AppUpdateChecker
    private lateinit var toolCatalogBacking: ToolCatalog
    private lateinit var todoStoreBacking: TodoStore
    private lateinit var uploadedFilesStoreBacking: UploadedFilesStore
    private lateinit var agentRegistryBacking: AgentRegistry
    private lateinit var subagentRegistryBacking: SubagentRegistry
    private lateinit var sessionMessengerBacking: SessionMessenger
    private lateinit var intentRouterBacking: IntentRouter
    private lateinit var directiveParserBacking: DirectiveParser
    private lateinit var thinkingLevelManagerBacking: ThinkingLevelManager
    private lateinit var hookRunnerBacking: HookRunner
    private lateinit var approvalManagerBacking: ApprovalManager
    private lateinit var planUsageTrackerBacking: PlanUsageTracker
    private lateinit var executionLaneManagerBacking: ExecutionLaneManager
    private lateinit var chatWatchdogBacking: ChatWatchdog
    private lateinit var heartbeatManagerBacking: HeartbeatManager
    private lateinit var evolutionEngineBacking: EvolutionEngine
    private lateinit var scriptedToolStoreBacking: ScriptedToolStore
    private lateinit var workflowStoreBacking: JsonFileWorkflowStore
    private lateinit var meshSyncEngineBacking: MeshSyncEngine
    private lateinit var meshCoordinatorBacking: MeshCoordinator
    private lateinit var meshGatewayBacking: DeviceMeshManager
    private lateinit var wakeWordManagerBacking: WakeWordManager
    private lateinit var conversationSummarizerBacking: ConversationSummarizer
    private lateinit var proactiveExecutionQueueBacking: ProactiveExecutionQueue
    private lateinit var toolSecretStoreBacking: ToolSecretStore
    private lateinit var mcpCredentialStoreBacking: McpCredentialStore
    private lateinit var mcpManagerBacking: AndroidMcpManager
    /**
     * This is the same pattern as every accessor below: initialise on demand, then return the
     * single shared instance.
     */
    fun getSettingsStore(): AppSettingsStore {
        ensureInitialized()
        return settingsStoreBacking
    }

    fun getChannelRegistryStore(): ChannelRegistryStore {
        ensureInitialized()
        return channelRegistryStoreBacking
    }

    fun getRepository(): ConversationRepository {
        ensureInitialized()
        return repositoryBacking
    }

    fun getRuntime(): AgentRuntimeContract {
        ensureInitialized()
        return runtimeBacking
    }

    fun getProviderFactory(): AndroidProviderFactory {
        ensureInitialized()
        return providerFactoryBacking
    }

    fun getAuthSessionManager(): AuthSessionManager {
        ensureInitialized()
        return authSessionManagerBacking
    }

    fun getBillingManager(): BillingManager {
        ensureInitialized()
        return billingManagerBacking
    }

    fun getUpdateChecker(): AppUpdateChecker {
        ensureInitialized()
        return updateCheckerBacking
    }

    fun getToolCatalog(): ToolCatalog {
        ensureInitialized()
        return toolCatalogBacking
    }

    fun getTodoStore(): TodoStore {
        ensureInitialized()
        return todoStoreBacking
    }

    fun getUploadedFilesStore(): UploadedFilesStore {
        ensureInitialized()
        return uploadedFilesStoreBacking
    }

    fun getAgentRegistry(): AgentRegistry {
        ensureInitialized()
        return agentRegistryBacking
    }

    fun getSubagentRegistry(): SubagentRegistry {
        ensureInitialized()
        return subagentRegistryBacking
    }

    fun getSessionMessenger(): SessionMessenger {
        ensureInitialized()
        return sessionMessengerBacking
    }

    fun getIntentRouter(): IntentRouter {
        ensureInitialized()
        return intentRouterBacking
    }

    fun getDirectiveParser(): DirectiveParser {
        ensureInitialized()
        return directiveParserBacking
    }

    fun getThinkingLevelManager(): ThinkingLevelManager {
        ensureInitialized()
        return thinkingLevelManagerBacking
    }

    fun getHookRunner(): HookRunner {
        ensureInitialized()
        return hookRunnerBacking
    }

    fun getApprovalManager(): ApprovalManager {
        ensureInitialized()
        return approvalManagerBacking
    }

    fun getPlanUsageTracker(): PlanUsageTracker {
        ensureInitialized()
        return planUsageTrackerBacking
    }

    fun getExecutionLaneManager(): ExecutionLaneManager {
        ensureInitialized()
        return executionLaneManagerBacking
    }

    fun getChatWatchdog(): ChatWatchdog {
        ensureInitialized()
        return chatWatchdogBacking
    }

    fun getHeartbeatManager(): HeartbeatManager {
        ensureInitialized()
        return heartbeatManagerBacking
    }

    fun getEvolutionEngine(): EvolutionEngine {
        ensureInitialized()
        return evolutionEngineBacking
    }

    /**
     * The concrete JsonFileWorkflowStore is held privately, but callers only see the WorkflowStore
     * interface.
     */
    fun getWorkflowStore(): WorkflowStore {
        ensureInitialized()
        return workflowStoreBacking
    }

    fun getMeshSyncEngine(): MeshSyncEngine {
        ensureInitialized()
        return meshSyncEngineBacking
    }

    fun getMeshCoordinator(): MeshCoordinator {
        ensureInitialized()
        return meshCoordinatorBacking
    }

    fun getWakeWordManager(): WakeWordManager {
        ensureInitialized()
        return wakeWordManagerBacking
    }

    fun getConversationSummarizer(): ConversationSummarizer {
        ensureInitialized()
        return conversationSummarizerBacking
    }

    fun getProactiveExecutionQueue(): ProactiveExecutionQueue {
        ensureInitialized()
        return proactiveExecutionQueueBacking
    }

    fun getToolSecretStore(): ToolSecretStore {
        ensureInitialized()
        return toolSecretStoreBacking
    }

    fun getMcpCredentialStore(): McpCredentialStore {
        ensureInitialized()
        return mcpCredentialStoreBacking
    }

    fun getMcpManager(): AndroidMcpManager {
        ensureInitialized()
        return mcpManagerBacking
    }

    /**
     * Counter that observers watch to know the knowledge base changed. It starts at 0 and only
     * ever goes up. A StateFlow does not emit a value equal to its current one, so bumping it
     * makes each add or remove a distinct emission.
     */
    private val knowledgeBaseRefreshTokenBacking = MutableStateFlow(0)
    internal fun handleKnowledgeBaseDocumentAdded(document: KnowledgeDocument) {
        // The counter is bumped before the mesh check, so local observers refresh even when mesh
        // sync is not set up yet.
        knowledgeBaseRefreshTokenBacking.value = knowledgeBaseRefreshTokenBacking.value + 1
        // This checks the field directly instead of calling ensureInitialized(). A document event
        // that arrives before the sync engine is assigned therefore neither triggers
        // initialisation nor throws. It only bumps the counter, and that change is not recorded
        // for sync.
        if (::meshSyncEngineBacking.isInitialized) {
            meshSyncEngineBacking.trackKnowledgeBaseDocument(document.id, document.name, document.content, SyncAction.CREATE)
        }
    }

    /**
     * This mirrors handleKnowledgeBaseDocumentAdded. Keep the two in step so that every change
     * bumps the counter and is tracked for sync.
     */
    internal fun handleKnowledgeBaseDocumentRemoved(documentId: String) {
        knowledgeBaseRefreshTokenBacking.value = knowledgeBaseRefreshTokenBacking.value + 1
        if (::meshSyncEngineBacking.isInitialized) {
            // A delete carries only the id. The name and content are passed empty because the
            // DELETE action does not need them here.
            meshSyncEngineBacking.trackKnowledgeBaseDocument(documentId, "", "", SyncAction.DELETE)
        }
    }

    /**
     * This reads scriptedToolStoreBacking, meshGatewayBacking and mcpManagerBacking without
     * ensureInitialized(). It may only run after those three are assigned, otherwise the lateinit
     * access throws UninitializedPropertyAccessException.
     */
    private fun buildDynamicTools(
        pluginManager: AndroidPluginManager,
        scriptedToolRuntime: RhinoScriptedToolRuntime,
    ): List<Any> {
        // Disabled scripted tools are dropped here, so they never reach the returned list. Each
        // enabled one is wrapped to run on the shared script runtime.
        val scriptedTools = scriptedToolStoreBacking.listTools()
            .filter { it.isEnabled }
            .map { ScriptedAndroidTool(it, scriptedToolRuntime) }
        val meshProxyTools = meshGatewayBacking.remoteProxyTools()
        val mcpTools = mcpManagerBacking.dynamicTools()
        // The result keeps this order: scripted tools, then mesh proxy tools, then MCP tools, then
        // plugin tools. Any caller that resolves duplicate names by position depends on this
        // order. An empty source simply adds nothing.
        return scriptedTools + meshProxyTools + mcpTools + pluginManager.dynamicTools()
    }
}
