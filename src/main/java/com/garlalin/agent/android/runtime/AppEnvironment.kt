package com.garlalin.agent.android.runtime

import android.content.Context
import com.garlalin.agent.android.account.AuthSessionManager
import com.garlalin.agent.android.billing.BillingManager
import com.garlalin.agent.android.camera.CameraCaptureService
import com.garlalin.agent.android.camera.NoOpCameraCaptureService
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.runtime.ExecutionLaneManager
import com.garlalin.agent.android.document.ComposerDocumentImportService
import com.garlalin.agent.android.document.ConversationPdfExporter
import com.garlalin.agent.android.document.KnowledgeBaseImportService
import com.garlalin.agent.android.document.NoOpComposerDocumentImportService
import com.garlalin.agent.android.document.NoOpKnowledgeBaseImportService
import com.garlalin.agent.android.document.NoOpSharedContentImportService
import com.garlalin.agent.android.document.SharedContentImportService
import com.garlalin.agent.android.mcp.AndroidMcpManager
import com.garlalin.agent.android.mesh.DeviceMeshManager
import com.garlalin.agent.android.mesh.MeshQrScanService
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.ChannelRegistryStore
import com.garlalin.agent.android.state.ExtensionsStore
import com.garlalin.agent.android.state.JsonFileWorkflowStore
import com.garlalin.agent.android.state.KnowledgeBaseStore
import com.garlalin.agent.android.state.McpCredentialStore
import com.garlalin.agent.android.state.MemoryStore
import com.garlalin.agent.android.state.ScriptedToolStore
import com.garlalin.agent.android.state.TodoStore
import com.garlalin.agent.android.state.ToolSecretStore
import com.garlalin.agent.android.state.UploadedFilesStore
import com.garlalin.agent.android.status.LiveStatusNotifier
import com.garlalin.agent.android.tools.AndroidToolExecutor
import com.garlalin.agent.android.tools.AudioRecordingService
import com.garlalin.agent.android.tools.ClipboardService
import com.garlalin.agent.android.tools.InMemoryClipboardService
import com.garlalin.agent.android.tools.NoOpShareService
import com.garlalin.agent.android.tools.ProactiveToolManager
import com.garlalin.agent.android.tools.ScheduledTaskService
import com.garlalin.agent.android.tools.ServerSttGateway
import com.garlalin.agent.android.tools.ShareService
import com.garlalin.agent.android.tools.ToolCatalog
import com.garlalin.agent.android.tools.WorkflowRunner
import com.garlalin.agent.android.update.AppUpdateChecker
import com.garlalin.agent.android.voice.WakeWordManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * This is a process-wide singleton, so the dependencies it holds are shared by every caller for
 * the life of the process.
 */
object AppEnvironment {
    /**
     * Volatile makes a write to this flag visible to every thread at once. The other fields are
     * not volatile, so they should be read only after this flag has been seen as true.
     */
    @Volatile
    private var initialized: Boolean = false

    /**
     * Each nullable field stays null until it is assigned. Reading one before that point gives
     * null, so code that runs early has to handle the missing value.
     */
    private var context: Context? = null
    private var rootDirectory: File? = null
    private var settingsStore: AppSettingsStore? = null
    private var memoryStore: MemoryStore? = null
    private var toolSecretStore: ToolSecretStore? = null
    private var mcpCredentialStore: McpCredentialStore? = null
    private var uploadedFilesStore: UploadedFilesStore? = null
    private var knowledgeBaseStore: KnowledgeBaseStore? = null
    private var scriptedToolStore: ScriptedToolStore? = null
    private var scheduledTaskService: ScheduledTaskService? = null
    /**
     * These four defaults mean clipboard, share, camera and document import calls never hit null.
     * Until a real service is swapped in, they use the in-memory or no-op versions.
     */
    private var clipboardService: ClipboardService = InMemoryClipboardService()
    private var shareService: ShareService = NoOpShareService()
    private var cameraCaptureService: CameraCaptureService = NoOpCameraCaptureService()
    private var audioRecordingService: AudioRecordingService? = null
    private var serverSttGateway: ServerSttGateway? = null
    private var todoStore: TodoStore? = null
    private var proactiveExecutionQueue: ProactiveExecutionQueue? = null
    private var workflowStore: JsonFileWorkflowStore? = null
    private var extensionsStore: ExtensionsStore? = null
    private var channelRegistryStore: ChannelRegistryStore? = null
    private var directiveParser: DirectiveParser? = null
    private var memoryManager: MemoryManager? = null
    private var hookRunner: HookRunner? = null
    private var skillCatalog: SkillCatalog? = null
    /**
     * These import services follow the same rule as the ones above: a no-op stands in until a real
     * service replaces it, so callers need no null check.
     */
    private var documentImportService: ComposerDocumentImportService = NoOpComposerDocumentImportService()
    private var knowledgeBaseImportService: KnowledgeBaseImportService = NoOpKnowledgeBaseImportService()
    private var sharedContentImportService: SharedContentImportService = NoOpSharedContentImportService()
    private var conversationPdfExporter: ConversationPdfExporter? = null
    private var toolCatalog: ToolCatalog? = null
    private var workflowRunner: WorkflowRunner? = null
    private var conversationSummarizer: ConversationSummarizer? = null
    private var proactiveToolManager: ProactiveToolManager? = null
    private var approvalManager: ApprovalManager? = null
    private var intentRouter: IntentRouter? = null
    private var agentRegistry: AgentRegistry? = null
    private var authSessionManager: AuthSessionManager? = null
    private var billingManager: BillingManager? = null
    private var chatWatchdog: ChatWatchdog? = null
    private var evolutionEngine: EvolutionEngine? = null
    private var executionLaneManager: ExecutionLaneManager? = null
    private var heartbeatManager: HeartbeatManager? = null
    private var liveStatusNotifier: LiveStatusNotifier? = null
    private var mcpManager: AndroidMcpManager? = null
    private var meshCoordinator: MeshCoordinator? = null
    private var meshGateway: DeviceMeshManager? = null
    private var meshQrScanService: MeshQrScanService? = null
    private var meshSyncEngine: MeshSyncEngine? = null
    private var planUsageTracker: PlanUsageTracker? = null
    private var providerFactory: AndroidProviderFactory? = null
    private var repository: ConversationRepository? = null
    private var runtime: AgentRuntimeContract? = null
    private var sessionMessenger: SessionMessenger? = null
    private var subagentRegistry: SubagentRegistry? = null
    private var thinkingLevelManager: ThinkingLevelManager? = null
    private var toolExecutor: AndroidToolExecutor? = null
    private var updateChecker: AppUpdateChecker? = null
    private var wakeWordManager: WakeWordManager? = null

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope
     * itself. Dispatchers.Default runs the work on the shared background pool, never on the main
     * thread. The scope lives as long as this object, which is the whole process.
     */
    private val environmentScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * This starts at 0 and holds a plain counter. A StateFlow only emits when its value changes,
     * so each signal must store a new number rather than the same one again.
     */
    private val knowledgeBaseRefreshToken = MutableStateFlow(0)

    /**
     * Reading this before anything has stored a context throws IllegalStateException with this
     * message, so callers must not touch it until the context field has been set.
     */
    val applicationContext: Context
        get() = context ?: error("AppEnvironment not initialized")
}
