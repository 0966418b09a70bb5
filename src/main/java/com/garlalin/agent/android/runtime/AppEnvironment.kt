/*
 * Builds the agent app's whole object graph once per process and holds it: JSON-file stores under
 * a base directory, platform services, the tool executor, the conversation repository, the agent
 * runtime and the multi-agent subsystems. Each platform service is the Android version when a
 * context is given, otherwise a version that does nothing or keeps its state in memory. initialize
 * wires everything in one locked pass and ends by launching background jobs on a shared scope.
 * Many parts get lambdas instead of objects, so they can read fields assigned later in the pass,
 * provided they run only after it. The public members check initialization, then forward UI
 * actions such as marketplace installs, mesh pairing, composer capture and sharing to the held
 * services, mostly wrapping failures in Result.
 */
package com.garlalin.agent.android.runtime

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Build
import android.preference.PreferenceManager
import com.garlalin.agent.android.account.AuthSessionManager
import com.garlalin.agent.android.account.DefaultAuthSessionManager
import com.garlalin.agent.android.account.OkHttpAuthSessionApi
import com.garlalin.agent.android.audio.MicrophonePermissionCoordinator
import com.garlalin.agent.android.billing.BillingClientGateway
import com.garlalin.agent.android.billing.BillingManager
import com.garlalin.agent.android.billing.NoOpBillingManager
import com.garlalin.agent.android.billing.PlayBillingManager
import com.garlalin.agent.android.camera.AndroidCameraCaptureService
import com.garlalin.agent.android.camera.CameraCaptureCoordinator
import com.garlalin.agent.android.camera.CameraCaptureService
import com.garlalin.agent.android.camera.NoOpCameraCaptureService
import com.garlalin.agent.android.core.config.LlmProviderType
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.model.textMessage
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.AgentService
import com.garlalin.agent.android.core.runtime.AgentServiceFactory
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.runtime.DefaultAgentRuntime
import com.garlalin.agent.android.core.runtime.ExecutionLaneManager
import com.garlalin.agent.android.document.AndroidComposerDocumentImportService
import com.garlalin.agent.android.document.AndroidKnowledgeBaseImportService
import com.garlalin.agent.android.document.AndroidSharedContentImportService
import com.garlalin.agent.android.document.ComposerDocumentImportService
import com.garlalin.agent.android.document.ConversationPdfExporter
import com.garlalin.agent.android.document.DocumentImportCoordinator
import com.garlalin.agent.android.document.KnowledgeBaseImportCoordinator
import com.garlalin.agent.android.document.KnowledgeBaseImportReport
import com.garlalin.agent.android.document.KnowledgeBaseImportService
import com.garlalin.agent.android.document.NoOpComposerDocumentImportService
import com.garlalin.agent.android.document.NoOpKnowledgeBaseImportService
import com.garlalin.agent.android.document.NoOpSharedContentImportService
import com.garlalin.agent.android.document.SharedContentImportService
import com.garlalin.agent.android.location.GeofencePermissionCoordinator
import com.garlalin.agent.android.mcp.AndroidMcpManager
import com.garlalin.agent.android.mesh.AndroidMeshQrScanService
import com.garlalin.agent.android.mesh.DeviceMeshManager
import com.garlalin.agent.android.mesh.JsonFileMeshStore
import com.garlalin.agent.android.mesh.MeshDeviceType
import com.garlalin.agent.android.mesh.MeshPairingInitResult
import com.garlalin.agent.android.mesh.MeshQrScanService
import com.garlalin.agent.android.mesh.MeshRuntimeSnapshot
import com.garlalin.agent.android.mesh.NoOpMeshQrScanService
import com.garlalin.agent.android.plugin.AndroidPluginManager
import com.garlalin.agent.android.state.AndroidMcpServerConfig
import com.garlalin.agent.android.state.AndroidSkillDefinition
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.ChannelRegistrySnapshot
import com.garlalin.agent.android.state.ChannelRegistryStore
import com.garlalin.agent.android.state.ExtensionsSnapshot
import com.garlalin.agent.android.state.ExtensionsStore
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import com.garlalin.agent.android.state.JsonFileChannelRegistryStore
import com.garlalin.agent.android.state.JsonFileExtensionsStore
import com.garlalin.agent.android.state.JsonFileFocusModeStore
import com.garlalin.agent.android.state.JsonFileGeofenceStore
import com.garlalin.agent.android.state.JsonFileKnowledgeBaseStore
import com.garlalin.agent.android.state.JsonFileMcpCredentialStore
import com.garlalin.agent.android.state.JsonFileMemoryStore
import com.garlalin.agent.android.state.JsonFileNotesStore
import com.garlalin.agent.android.state.JsonFileProactiveToolStateStore
import com.garlalin.agent.android.state.JsonFileReminderStore
import com.garlalin.agent.android.state.JsonFileScriptedToolStore
import com.garlalin.agent.android.state.JsonFileTaskStore
import com.garlalin.agent.android.state.JsonFileTodoStore
import com.garlalin.agent.android.state.JsonFileToolSecretStore
import com.garlalin.agent.android.state.JsonFileWorkflowStore
import com.garlalin.agent.android.state.KnowledgeBaseStore
import com.garlalin.agent.android.state.KnowledgeDocument
import com.garlalin.agent.android.state.McpCredentialStore
import com.garlalin.agent.android.state.MemoryEntry
import com.garlalin.agent.android.state.MemoryStats
import com.garlalin.agent.android.state.MemoryStore
import com.garlalin.agent.android.state.SQLiteConversationRepository
import com.garlalin.agent.android.state.ScriptedToolDefinition
import com.garlalin.agent.android.state.ScriptedToolStore
import com.garlalin.agent.android.state.TodoStore
import com.garlalin.agent.android.state.ToolSecretStore
import com.garlalin.agent.android.state.TrackingKnowledgeBaseStore
import com.garlalin.agent.android.state.UploadedFilesStore
import com.garlalin.agent.android.state.WorkflowRunRecord
import com.garlalin.agent.android.state.WorkflowStore
import com.garlalin.agent.android.status.AndroidLiveStatusNotifier
import com.garlalin.agent.android.status.LiveStatusNotifier
import com.garlalin.agent.android.status.NoOpLiveStatusNotifier
import com.garlalin.agent.android.tools.AndroidAppLauncherService
import com.garlalin.agent.android.tools.AndroidAudioRecordingService
import com.garlalin.agent.android.tools.AndroidBarcodeService
import com.garlalin.agent.android.tools.AndroidCalendarService
import com.garlalin.agent.android.tools.AndroidClipboardService
import com.garlalin.agent.android.tools.AndroidContactsService
import com.garlalin.agent.android.tools.AndroidCurrentLocationService
import com.garlalin.agent.android.tools.AndroidDeviceDisplayInfoProvider
import com.garlalin.agent.android.tools.AndroidDeviceNetworkInfoProvider
import com.garlalin.agent.android.tools.AndroidGeofenceMonitorService
import com.garlalin.agent.android.tools.AndroidHapticsService
import com.garlalin.agent.android.tools.AndroidHealthConnectGateway
import com.garlalin.agent.android.tools.AndroidHealthService
import com.garlalin.agent.android.tools.AndroidIntentLauncher
import com.garlalin.agent.android.tools.AndroidIntentUrlOpener
import com.garlalin.agent.android.tools.AndroidLocalTtsService
import com.garlalin.agent.android.tools.AndroidMusicPlaybackService
import com.garlalin.agent.android.tools.AndroidNotificationService
import com.garlalin.agent.android.tools.AndroidPdfService
import com.garlalin.agent.android.tools.AndroidScheduledTaskService
import com.garlalin.agent.android.tools.AndroidServerAudioStore
import com.garlalin.agent.android.tools.AndroidShareService
import com.garlalin.agent.android.tools.AndroidShortcutService
import com.garlalin.agent.android.tools.AndroidToolExecutor
import com.garlalin.agent.android.tools.AudioRecordTool
import com.garlalin.agent.android.tools.AudioRecordingBlob
import com.garlalin.agent.android.tools.AudioRecordingService
import com.garlalin.agent.android.tools.BarcodeTool
import com.garlalin.agent.android.tools.CalculatorTool
import com.garlalin.agent.android.tools.CalendarTool
import com.garlalin.agent.android.tools.CameraStreamTool
import com.garlalin.agent.android.tools.CameraTool
import com.garlalin.agent.android.tools.ChannelAutoReplyDispatcher
import com.garlalin.agent.android.tools.ChannelInboxSyncService
import com.garlalin.agent.android.tools.ClipboardService
import com.garlalin.agent.android.tools.ClipboardTool
import com.garlalin.agent.android.tools.CloudFilesTool
import com.garlalin.agent.android.tools.ContactsTool
import com.garlalin.agent.android.tools.CreateToolTool
import com.garlalin.agent.android.tools.DateTimeTool
import com.garlalin.agent.android.tools.DeepResearchTool
import com.garlalin.agent.android.tools.DeviceInfoTool
import com.garlalin.agent.android.tools.EmailTool
import com.garlalin.agent.android.tools.ExtensionsTool
import com.garlalin.agent.android.tools.FileBarcodeOutputStore
import com.garlalin.agent.android.tools.FileManagerTool
import com.garlalin.agent.android.tools.FileMediaOutputStore
import com.garlalin.agent.android.tools.FocusModeTool
import com.garlalin.agent.android.tools.GeofenceTool
import com.garlalin.agent.android.tools.HealthTool
import com.garlalin.agent.android.tools.InMemoryCameraStreamSessionService
import com.garlalin.agent.android.tools.InMemoryClipboardService
import com.garlalin.agent.android.tools.KnowledgeBaseTool
import com.garlalin.agent.android.tools.LocationTool
import com.garlalin.agent.android.tools.MediaTool
import com.garlalin.agent.android.tools.MemoryTool
import com.garlalin.agent.android.tools.MeshTransferTool
import com.garlalin.agent.android.tools.MessagingTool
import com.garlalin.agent.android.tools.NoOpAppLauncherService
import com.garlalin.agent.android.tools.NoOpAudioRecordingService
import com.garlalin.agent.android.tools.NoOpCalendarService
import com.garlalin.agent.android.tools.NoOpContactsService
import com.garlalin.agent.android.tools.NoOpCurrentLocationService
import com.garlalin.agent.android.tools.NoOpDeviceDisplayInfoProvider
import com.garlalin.agent.android.tools.NoOpDeviceNetworkInfoProvider
import com.garlalin.agent.android.tools.NoOpGeofenceMonitorService
import com.garlalin.agent.android.tools.NoOpHapticsService
import com.garlalin.agent.android.tools.NoOpHealthService
import com.garlalin.agent.android.tools.NoOpIntentLauncher
import com.garlalin.agent.android.tools.NoOpLocalTtsService
import com.garlalin.agent.android.tools.NoOpMusicPlaybackService
import com.garlalin.agent.android.tools.NoOpNotificationService
import com.garlalin.agent.android.tools.NoOpScheduledTaskService
import com.garlalin.agent.android.tools.NoOpServerAudioStore
import com.garlalin.agent.android.tools.NoOpShareService
import com.garlalin.agent.android.tools.NoOpShortcutService
import com.garlalin.agent.android.tools.NoOpUrlOpener
import com.garlalin.agent.android.tools.NotesTool
import com.garlalin.agent.android.tools.NotificationTool
import com.garlalin.agent.android.tools.OkHttpChannelDispatchService
import com.garlalin.agent.android.tools.OkHttpChannelInboxService
import com.garlalin.agent.android.tools.OkHttpMediaGateway
import com.garlalin.agent.android.tools.OkHttpServerSttGateway
import com.garlalin.agent.android.tools.OkHttpServerTtsGateway
import com.garlalin.agent.android.tools.OkHttpTelegramBotService
import com.garlalin.agent.android.tools.PasswordGeneratorTool
import com.garlalin.agent.android.tools.PhoneCallTool
import com.garlalin.agent.android.tools.ProactiveToolManager
import com.garlalin.agent.android.tools.ReadChannelMessagesTool
import com.garlalin.agent.android.tools.RemindersTool
import com.garlalin.agent.android.tools.RemoteCliTool
import com.garlalin.agent.android.tools.RenderUiTool
import com.garlalin.agent.android.tools.RhinoScriptedToolRuntime
import com.garlalin.agent.android.tools.ScheduleTaskTool
import com.garlalin.agent.android.tools.ScheduledTaskService
import com.garlalin.agent.android.tools.ScriptedAndroidTool
import com.garlalin.agent.android.tools.ScriptedToolDeviceController
import com.garlalin.agent.android.tools.ScriptedToolDeviceInfo
import com.garlalin.agent.android.tools.SelfConfigTool
import com.garlalin.agent.android.tools.ServerSttGateway
import com.garlalin.agent.android.tools.SessionStatusTool
import com.garlalin.agent.android.tools.SessionsHistoryTool
import com.garlalin.agent.android.tools.SessionsListTool
import com.garlalin.agent.android.tools.SessionsSendTool
import com.garlalin.agent.android.tools.SessionsSpawnTool
import com.garlalin.agent.android.tools.ShareService
import com.garlalin.agent.android.tools.SpectrionHelpTool
import com.garlalin.agent.android.tools.StartRecordingResult
import com.garlalin.agent.android.tools.StopRecordingResult
import com.garlalin.agent.android.tools.StoreSearchTool
import com.garlalin.agent.android.tools.TextTransformTool
import com.garlalin.agent.android.tools.TodoTool
import com.garlalin.agent.android.tools.ToolCatalog
import com.garlalin.agent.android.tools.ToolCatalogEntry
import com.garlalin.agent.android.tools.ToolCategory
import com.garlalin.agent.android.tools.TtsTool
import com.garlalin.agent.android.tools.WeatherTool
import com.garlalin.agent.android.tools.WebAutomateTool
import com.garlalin.agent.android.tools.WebFetchTool
import com.garlalin.agent.android.tools.WebSearchTool
import com.garlalin.agent.android.tools.WorkflowEngine
import com.garlalin.agent.android.tools.WorkflowExecutionResult
import com.garlalin.agent.android.tools.WorkflowRunner
import com.garlalin.agent.android.tools.WorkflowTool
import com.garlalin.agent.android.tools.ZipTool
import com.garlalin.agent.android.update.AppUpdateChecker
import com.garlalin.agent.android.update.DefaultAppUpdateChecker
import com.garlalin.agent.android.update.JsonFileAppUpdatePreferencesStore
import com.garlalin.agent.android.update.OkHttpAppUpdateApi
import com.garlalin.agent.android.voice.AndroidWakeWordSpeechClient
import com.garlalin.agent.android.voice.NoOpWakeWordSpeechClient
import com.garlalin.agent.android.voice.WakeWordManager
import com.garlalin.agent.android.web.AndroidWebAutomationService
import com.garlalin.agent.android.web.NoOpWebAutomationService
import com.garlalin.agent.android.widget.AgentHomeWidgetUpdater
import com.garlalin.agent.android.core.runtime.ToolCallRequest
import com.garlalin.agent.android.core.runtime.ToolExecutorContract
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.tools.AndroidAgentTool
import kotlinx.coroutines.runBlocking
import java.io.File
import java.lang.ref.WeakReference
import java.net.URISyntaxException
import java.time.ZoneId
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Every service lives in a backing field. A lateinit field throws
 * UninitializedPropertyAccessException if it is read before initialize assigns it, so outside code
 * goes through the getters, which run ensureInitialized first.
 */
object AppEnvironment {
    /**
     * Volatile, so a thread that reads true also sees every field written before the flag was set.
     * The flag is set only as the very last step, so a pass that throws partway leaves it false,
     * and the next call starts again from the beginning.
     */
    @Volatile private var initialized = false
    /**
     * Holds the application context, not the caller's context. It is null when initialize got no
     * context, so every lookup below that starts from it yields null.
     */
    private var applicationContextBacking: Context? = null
    private lateinit var executionLaneManagerBacking: ExecutionLaneManager
    /**
     * The base directory from initialize. resolveAttachmentPath and persistInlineImage return null
     * while it is unset.
     */
    private var rootDirectoryBacking: File? = null
    internal lateinit var settingsStoreBacking: AppSettingsStore
    private lateinit var providerFactoryBacking: AndroidProviderFactory
    internal lateinit var authSessionManagerBacking: AuthSessionManager
    private lateinit var billingManagerBacking: BillingManager
    private lateinit var updateCheckerBacking: AppUpdateChecker
    internal lateinit var liveStatusNotifierBacking: LiveStatusNotifier
    private lateinit var wakeWordManagerBacking: WakeWordManager
    private lateinit var toolCatalogBacking: ToolCatalog
    private lateinit var extensionsStoreBacking: ExtensionsStore
    private lateinit var skillCatalogBacking: SkillCatalog
    internal lateinit var mcpManagerBacking: AndroidMcpManager
    private lateinit var mcpCredentialStoreBacking: McpCredentialStore
    internal lateinit var meshGatewayBacking: DeviceMeshManager
    internal lateinit var meshCoordinatorBacking: MeshCoordinator
    /**
     * Assigned near the end of initialize, after the knowledge-base store whose callbacks use it.
     * That is why those callbacks check isInitialized before touching it.
     */
    private lateinit var meshSyncEngineBacking: MeshSyncEngine
    private lateinit var channelRegistryStoreBacking: ChannelRegistryStore
    private lateinit var audioRecordingServiceBacking: AudioRecordingService
    private lateinit var meshQrScanServiceBacking: MeshQrScanService
    private lateinit var conversationPdfExporterBacking: ConversationPdfExporter
    private lateinit var knowledgeBaseStoreBacking: KnowledgeBaseStore
    private lateinit var scheduledTaskServiceBacking: ScheduledTaskService
    private lateinit var serverSttGatewayBacking: ServerSttGateway
    internal lateinit var proactiveToolManagerBacking: ProactiveToolManager
    private lateinit var scriptedToolStoreBacking: ScriptedToolStore
    private lateinit var toolSecretStoreBacking: ToolSecretStore
    private lateinit var memoryStoreBacking: MemoryStore
    private lateinit var memoryManagerBacking: MemoryManager
    private lateinit var todoStoreBacking: TodoStore
    /**
     * Typed as the JSON-file class, while the public getter widens it to WorkflowStore.
     */
    private lateinit var workflowStoreBacking: JsonFileWorkflowStore
    private lateinit var workflowRunnerBacking: WorkflowRunner
    private lateinit var uploadedFilesStoreBacking: UploadedFilesStore
    internal lateinit var toolExecutorBacking: AndroidToolExecutor
    internal lateinit var repositoryBacking: ConversationRepository
    internal lateinit var runtimeBacking: AgentRuntimeContract
    private lateinit var agentRegistryBacking: AgentRegistry
    internal lateinit var subagentRegistryBacking: SubagentRegistry
    private lateinit var approvalManagerBacking: ApprovalManager
    internal lateinit var sessionMessengerBacking: SessionMessenger
    private lateinit var intentRouterBacking: IntentRouter
    private lateinit var directiveParserBacking: DirectiveParser
    private lateinit var thinkingLevelManagerBacking: ThinkingLevelManager
    private lateinit var hookRunnerBacking: HookRunner
    internal lateinit var planUsageTrackerBacking: PlanUsageTracker
    internal lateinit var chatWatchdogBacking: ChatWatchdog
    internal lateinit var evolutionEngineBacking: EvolutionEngine
    private lateinit var conversationSummarizerBacking: ConversationSummarizer
    private lateinit var proactiveExecutionQueueBacking: ProactiveExecutionQueue
    private lateinit var heartbeatManagerBacking: HeartbeatManager
    /**
     * Unlike the lateinit fields, these six start out as in-memory or no-op services, so reading
     * them before initialize does not throw. initialize replaces them with the Android versions
     * when it has a context.
     */
    private var clipboardServiceBacking: ClipboardService = InMemoryClipboardService()
    private var shareServiceBacking: ShareService = NoOpShareService()
    private var cameraCaptureServiceBacking: CameraCaptureService = NoOpCameraCaptureService()
    private var documentImportServiceBacking: ComposerDocumentImportService = NoOpComposerDocumentImportService()
    private var knowledgeBaseImportServiceBacking: KnowledgeBaseImportService = NoOpKnowledgeBaseImportService()
    private var sharedContentImportServiceBacking: SharedContentImportService = NoOpSharedContentImportService()
    /**
     * Runs the jobs launched at the end of initialize and is also given to the proactive tool
     * manager and the heartbeat manager. The SupervisorJob keeps one failing child from cancelling
     * the others, and Dispatchers.Default keeps them off the main thread. Nothing in this object
     * cancels the scope.
     */
    private val environmentScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * baseDir is the root of every file path built below, and appContext picks between Android and
     * fallback services. Once the first pass has finished, later calls return at once, even if
     * they pass a different baseDir or context.
     */
    fun initialize(baseDir: File, appContext: Context? = null) {
        // Fast path that skips the lock once setup has finished. It relies on the volatile read of
        // initialized.
        if (initialized) {
            return
        }
        // The second check under the lock stops two threads that both passed the first check from
        // building the graph twice.
        synchronized(this) {
            if (!initialized) {
                applicationContextBacking = appContext?.applicationContext
                rootDirectoryBacking = baseDir
                // Settings are built first because almost every later part reads them through
                // snapshot() lambdas. Those lambdas get the current region, server URL and token
                // on each call, not the values at startup.
                settingsStoreBacking = JsonFileAppSettingsStore(File(baseDir, "settings/app-settings.json"))
                providerFactoryBacking = AndroidProviderFactory(settingsStoreBacking)
                // The auth API resolves its base URL on each request, from the custom server URL
                // in the current settings snapshot.
                authSessionManagerBacking = DefaultAuthSessionManager(
                    settingsStore = settingsStoreBacking,
                    api = OkHttpAuthSessionApi(
                        baseUrlProvider = {
                            resolveAuthBaseUrl(settingsStoreBacking.snapshot().customServerUrl)
                        },
                    ),
                )
                // The billing client gateway needs a context, so without one billing falls back to
                // a no-op manager.
                billingManagerBacking = if (appContext != null) {
                    PlayBillingManager(
                        gateway = BillingClientGateway(appContext),
                        authSessionManager = authSessionManagerBacking,
                    )
                } else {
                    NoOpBillingManager()
                }
                // The update API resolves its base URL on each call from the selected region and
                // the custom server URL. The current version, build and store fallback come from
                // fixed strings returned by the providers.
                updateCheckerBacking = DefaultAppUpdateChecker(
                    api = OkHttpAppUpdateApi(
                        resolveBaseUrl = {
                            resolveBaseUrl(
                                selectedRegion = settingsStoreBacking.snapshot().selectedRegion,
                                customServerUrl = settingsStoreBacking.snapshot().customServerUrl,
                            )
                        },
                    ),
                    preferencesStore = JsonFileAppUpdatePreferencesStore(File(baseDir, "data/app-update.json")),
                    currentVersionProvider = { "1.2.5" },
                    currentBuildProvider = { "10205" },
                    storeUrlFallbackProvider = { "https://play.google.com/store/apps/details?id=com.example.agent.android" },
                )
                liveStatusNotifierBacking = if (appContext != null) {
                    AndroidLiveStatusNotifier(appContext)
                } else {
                    NoOpLiveStatusNotifier()
                }
                // Wake-word handling reads the settings store and uses the Android speech client
                // only when a context is present.
                wakeWordManagerBacking = WakeWordManager(
                    settingsStore = settingsStoreBacking,
                    speechClient = if (appContext != null) {
                        AndroidWakeWordSpeechClient(appContext)
                    } else {
                        NoOpWakeWordSpeechClient()
                    },
                )
                // The catalog starts from its defaults. The stored scripted tools are registered
                // into it further down, before the executor is built with the same instance.
                toolCatalogBacking = ToolCatalog.default()
                extensionsStoreBacking = JsonFileExtensionsStore(File(baseDir, "data/extensions.json"))
                skillCatalogBacking = SkillCatalog(
                    extensionsStore = extensionsStoreBacking,
                    documentsDir = baseDir,
                )
                // Seeding runs right after construction, before anything else reads the skill
                // catalog.
                skillCatalogBacking.seedDefaultsIfNeeded()
                channelRegistryStoreBacking = JsonFileChannelRegistryStore(File(baseDir, "data/channels.json"))

                mcpCredentialStoreBacking = JsonFileMcpCredentialStore(
                    file = File(baseDir, "data/mcp-secrets.json"),
                )
                // The MCP manager looks up a server's secrets by server name when it needs them.
                // Secrets saved later through saveMarketplaceMcpSecrets are therefore used without
                // rebuilding the manager.
                mcpManagerBacking = AndroidMcpManager(
                    store = extensionsStoreBacking,
                    secretProvider = { serverName ->
                        mcpCredentialStoreBacking.getSecrets(serverName)
                    },
                )

                // callTool reads toolExecutorBacking, which is assigned further down, so it works
                // only when invoked after that assignment. The plugin loading job launched at the
                // end of initialize starts after it.
                val pluginManager = AndroidPluginManager(
                    rootDir = baseDir,
                    store = extensionsStoreBacking,
                    callTool = { toolExecutorBacking.execute(it) },
                )
                // Scripted tools are stored under data/scripted-tools. This store feeds the
                // catalog registration loop, the dynamic tools, the proactive manager and the
                // marketplace methods.
                scriptedToolStoreBacking = JsonFileScriptedToolStore(File(baseDir, "data/scripted-tools"))

                // All providers here are read lazily: the base URL and token on each request, and
                // the local tool definitions from the executor assigned later. The device name
                // trims the manufacturer and model, drops blank or null parts and joins the rest
                // with a space. For example, " Maker " and "M1" give "Maker M1", and two blanks
                // give "Android Device". The device type is IPAD when the screen size class is
                // large or above, and IPHONE for smaller screens or when there is no context.
                meshGatewayBacking = DeviceMeshManager(
                    store = JsonFileMeshStore(File(baseDir, "data/mesh.json")),
                    baseUrlProvider = {
                        resolveBaseUrl(
                            selectedRegion = settingsStoreBacking.snapshot().selectedRegion,
                            customServerUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    authTokenProvider = ::resolveAuthToken,
                    localToolDefinitionsProvider = { toolExecutorBacking.definitions },
                    rpcExecutor = ::executeMeshTool,
                    deviceNameProvider = {
                        listOfNotNull(
                            Build.MANUFACTURER?.trim(),
                            Build.MODEL?.trim(),
                        ).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Android Device" }
                    },
                    deviceTypeProvider = {
                        val screenSize = appContext?.resources?.configuration?.screenLayout?.and(Configuration.SCREENLAYOUT_SIZE_MASK)
                        if (screenSize != null && screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) MeshDeviceType.IPAD else MeshDeviceType.IPHONE
                    },
                )

                // agentRegistryBacking is read through a lambda because it is assigned much later
                // in this pass. The builder must therefore not build a prompt before initialize
                // has finished.
                val systemPromptBuilder = SystemPromptBuilder(
                    extensionsStore = extensionsStoreBacking,
                    meshGateway = meshGatewayBacking,
                    agentRegistryProvider = { agentRegistryBacking },
                    telegramRelaySettingsProvider = { settingsStoreBacking.snapshot().telegramRelaySettings },
                )
                // The workspace folder is the sandbox root handed to the file manager and zip
                // tools. Uploads sit inside it, under workspace/uploads.
                val workspaceRoot = File(baseDir, "workspace")
                val uploadsDir = File(workspaceRoot, "uploads")
                uploadedFilesStoreBacking = UploadedFilesStore(uploadsDir = uploadsDir)
                // The Android clipboard needs a context; without one the clipboard lives in
                // memory. Every platform service from here on follows the same two-way choice on
                // appContext.
                val clipboardService = if (appContext != null) {
                    AndroidClipboardService(appContext)
                } else {
                    InMemoryClipboardService()
                }
                val urlOpener = if (appContext != null) {
                    AndroidIntentUrlOpener(appContext)
                } else {
                    NoOpUrlOpener()
                }
                val currentLocationService = if (appContext != null) {
                    AndroidCurrentLocationService(appContext)
                } else {
                    NoOpCurrentLocationService()
                }
                val appLauncherService = if (appContext != null) {
                    AndroidAppLauncherService(appContext)
                } else {
                    NoOpAppLauncherService()
                }
                val shareService = if (appContext != null) {
                    AndroidShareService(appContext)
                } else {
                    NoOpShareService()
                }
                val hapticsService = if (appContext != null) {
                    AndroidHapticsService(appContext)
                } else {
                    NoOpHapticsService()
                }
                val notificationService = if (appContext != null) {
                    AndroidNotificationService(appContext)
                } else {
                    NoOpNotificationService()
                }
                // Stored in a field, not a local, because the scheduledTaskService getter and
                // ScheduleTaskTool both use this instance.
                scheduledTaskServiceBacking = if (appContext != null) {
                    AndroidScheduledTaskService(appContext)
                } else {
                    NoOpScheduledTaskService()
                }
                val calendarService = if (appContext != null) {
                    AndroidCalendarService(appContext)
                } else {
                    NoOpCalendarService()
                }
                val contactsService = if (appContext != null) {
                    AndroidContactsService(appContext)
                } else {
                    NoOpContactsService()
                }
                // One geofence store and one monitor are shared by GeofenceTool, the heartbeat's
                // geofence task and the geofence sync launched at startup. All three therefore see
                // the same stored geofences.
                val geofenceStore = JsonFileGeofenceStore(File(baseDir, "data/geofences.json"))
                val geofenceMonitorService = if (appContext != null) {
                    AndroidGeofenceMonitorService(appContext)
                } else {
                    NoOpGeofenceMonitorService()
                }
                val intentLauncher = if (appContext != null) {
                    AndroidIntentLauncher(appContext)
                } else {
                    NoOpIntentLauncher()
                }
                val shortcutService = if (appContext != null) {
                    AndroidShortcutService(appContext)
                } else {
                    NoOpShortcutService()
                }
                // The clipboard and share services go into their fields now, so
                // copyTextToClipboard, shareText and the share methods use the same instances as
                // the tools below.
                clipboardServiceBacking = clipboardService
                shareServiceBacking = shareService
                val audioRecordingService = if (appContext != null) {
                    // The recording service asks for microphone access through
                    // MicrophonePermissionCoordinator, not through the context.
                    AndroidAudioRecordingService(appContext, MicrophonePermissionCoordinator)
                } else {
                    NoOpAudioRecordingService()
                }
                val cameraCaptureService = if (appContext != null) {
                    // Camera capture goes through CameraCaptureCoordinator; the context only
                    // decides whether the Android version is used at all.
                    AndroidCameraCaptureService(CameraCaptureCoordinator)
                } else {
                    NoOpCameraCaptureService()
                }
                val meshQrScanService = if (appContext != null) {
                    // QR scanning for mesh pairing reuses the camera capture service built just
                    // above, so it has to be created after it.
                    AndroidMeshQrScanService(cameraCaptureService, AndroidBarcodeService())
                } else {
                    NoOpMeshQrScanService()
                }
                val documentImportService = if (appContext != null) {
                    AndroidComposerDocumentImportService(DocumentImportCoordinator)
                } else {
                    NoOpComposerDocumentImportService()
                }
                val sharedContentImportService = if (appContext != null) {
                    AndroidSharedContentImportService(appContext)
                } else {
                    NoOpSharedContentImportService()
                }
                // pdfService is null without a context, and so is the exporter built from it.
                val pdfService = appContext?.let(::AndroidPdfService)
                val conversationPdfExporter = appContext?.let {
                    ConversationPdfExporter(
                        pdfService = pdfService ?: AndroidPdfService(it),
                        exportDirectory = File(baseDir, "exports/conversations"),
                    )
                }
                // The knowledge-base store is wrapped so that each added or removed document also
                // calls the two handlers further down. Those handlers bump the refresh token and,
                // once the sync engine exists, queue a mesh sync delta.
                knowledgeBaseStoreBacking = TrackingKnowledgeBaseStore(
                    delegate = JsonFileKnowledgeBaseStore(File(baseDir, "data/knowledge-base.json")),
                    onDocumentAdded = ::handleKnowledgeBaseDocumentAdded,
                    onDocumentRemoved = ::handleKnowledgeBaseDocumentRemoved,
                )
                // Knowledge-base import needs both a context and the PDF service. If either is
                // missing, it falls back to the no-op importer.
                val knowledgeBaseImportService = if (appContext != null && pdfService != null) {
                    AndroidKnowledgeBaseImportService(
                        requester = KnowledgeBaseImportCoordinator,
                        store = knowledgeBaseStoreBacking,
                        pdfService = pdfService,
                        scratchDirectory = File(baseDir, "imports/knowledge-base"),
                    )
                } else {
                    NoOpKnowledgeBaseImportService()
                }
                // Speech-to-text resolves its base URL and auth token from the current settings on
                // each request. The same pattern repeats for text-to-speech and the media gateway
                // below.
                val serverSttGateway = OkHttpServerSttGateway(
                    baseUrlProvider = {
                        resolveBaseUrl(
                            selectedRegion = settingsStoreBacking.snapshot().selectedRegion,
                            customServerUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    tokenProvider = { settingsStoreBacking.snapshot().authToken },
                )
                audioRecordingServiceBacking = audioRecordingService
                cameraCaptureServiceBacking = cameraCaptureService
                meshQrScanServiceBacking = meshQrScanService
                documentImportServiceBacking = documentImportService
                knowledgeBaseImportServiceBacking = knowledgeBaseImportService
                sharedContentImportServiceBacking = sharedContentImportService
                // The exporter is null without a context, so this line throws and initialize stops
                // before initialized is set.
                conversationPdfExporterBacking = conversationPdfExporter
                    ?: throw IllegalStateException("Conversation PDF export requires Android application context.")
                serverSttGatewayBacking = serverSttGateway
                val localTtsService = if (appContext != null) {
                    AndroidLocalTtsService(appContext)
                } else {
                    NoOpLocalTtsService()
                }
                val serverAudioStore = if (appContext != null) {
                    AndroidServerAudioStore(appContext)
                } else {
                    NoOpServerAudioStore()
                }
                val serverTtsGateway = OkHttpServerTtsGateway(
                    baseUrlProvider = {
                        resolveBaseUrl(
                            selectedRegion = settingsStoreBacking.snapshot().selectedRegion,
                            customServerUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    tokenProvider = { settingsStoreBacking.snapshot().authToken },
                )
                val mediaGateway = OkHttpMediaGateway(
                    baseUrlProvider = {
                        resolveBaseUrl(
                            selectedRegion = settingsStoreBacking.snapshot().selectedRegion,
                            customServerUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    tokenProvider = { settingsStoreBacking.snapshot().authToken },
                )
                val healthService = if (appContext != null) {
                    AndroidHealthService(
                        gateway = AndroidHealthConnectGateway(appContext),
                        urlOpener = urlOpener,
                    )
                } else {
                    NoOpHealthService()
                }
                val musicPlaybackService = if (appContext != null) {
                    // Music playback looks for files in these five folders under the base
                    // directory, several of which other tools write into.
                    AndroidMusicPlaybackService(
                        context = appContext,
                        searchRoots = listOf(
                            File(baseDir, "Music"),
                            File(baseDir, "Recordings"),
                            File(baseDir, "GeneratedMedia"),
                            File(baseDir, "Documents"),
                            File(baseDir, "workspace"),
                        ),
                    )
                } else {
                    NoOpMusicPlaybackService()
                }
                val webAutomationService = if (appContext != null) {
                    AndroidWebAutomationService(appContext)
                } else {
                    NoOpWebAutomationService()
                }
                // Secrets are keyed by tool name. Scripted tools read them through the runtime's
                // secretProvider, and uninstallMarketplaceTool deletes them.
                toolSecretStoreBacking = JsonFileToolSecretStore(File(baseDir, "data/tool-secrets.json"))
                val channelDispatchService = OkHttpChannelDispatchService()
                // Display, network and battery state are read once, here, only to fill the
                // scripted tools' device info. Nothing refreshes them afterwards.
                val deviceDisplaySnapshot = applicationContextBacking?.let { ctx ->
                    AndroidDeviceDisplayInfoProvider(ctx).snapshot()
                }
                val deviceNetworkSnapshot = applicationContextBacking?.let { ctx ->
                    AndroidDeviceNetworkInfoProvider(ctx).snapshot()
                }
                val deviceBatterySnapshot = applicationContextBacking?.let { ctx ->
                    readBatterySnapshot(ctx)
                }
                // Scripts can call other tools through the executor assigned later, read their own
                // secrets by tool name, and act on the live clipboard, share sheet, URL opener and
                // haptics through the controller lambdas. The device info, by contrast, is fixed
                // when this runs, clipboard text included. Battery level is the fraction from
                // readBatterySnapshot, for example 0.42 for level 42 of scale 100, and -1.0 when
                // unknown. Screen size is 0 without a context.
                val scriptedToolRuntime = RhinoScriptedToolRuntime(
                    rootDir = File(baseDir, "scripted-tools-runtime"),
                    callTool = { toolExecutorBacking.execute(it) },
                    secretProvider = { toolName -> toolSecretStoreBacking.getSecrets(toolName) },
                    deviceInfo = ScriptedToolDeviceInfo(
                        locale = Locale.getDefault().toLanguageTag(),
                        timezone = ZoneId.systemDefault().id,
                        appVersion = "1.2.5",
                        manufacturer = Build.MANUFACTURER ?: "",
                        model = Build.MODEL ?: "",
                        osVersion = Build.VERSION.RELEASE ?: "",
                        systemName = "Android",
                        systemVersion = Build.VERSION.RELEASE ?: "",
                        batteryLevel = deviceBatterySnapshot?.first?.toDouble() ?: -1.0,
                        isCharging = deviceBatterySnapshot?.second ?: false,
                        networkType = deviceNetworkSnapshot?.transport?.lowercase()?.takeIf { it.isNotEmpty() }?.let {
                            // The transport is compared in lowercase but returned as reported. For
                            // example, "WIFI" stays "WIFI" and "Offline" becomes "none", while a
                            // null or empty transport gives "unknown".
                            if (it == "offline") "none" else deviceNetworkSnapshot!!.transport
                        } ?: "unknown",
                        screenWidth = deviceDisplaySnapshot?.widthPixels ?: 0,
                        screenHeight = deviceDisplaySnapshot?.heightPixels ?: 0,
                        clipboardText = clipboardService.read().text,
                    ),
                    deviceController = ScriptedToolDeviceController(
                        readClipboard = { clipboardService.read().text },
                        setClipboard = { text -> runCatching { clipboardService.write(text) }.isSuccess },
                        shareText = { text -> shareService.shareText(text) },
                        openUrl = { url -> urlOpener.open(url) },
                        performHaptic = { command -> hapticsService.perform(command) },
                    ),
                )
                // The repository and runtime are reached through lambdas because both are assigned
                // later in this pass. The manager runs on the shared environment scope and is
                // asked to reconnect running tools at the end of initialize.
                proactiveToolManagerBacking = ProactiveToolManager(
                    stateStore = JsonFileProactiveToolStateStore(File(baseDir, "data/proactive-tools.json")),
                    scriptedToolStore = scriptedToolStoreBacking,
                    repositoryProvider = { repositoryBacking },
                    runtimeProvider = { runtimeBacking },
                    notificationService = notificationService,
                    checkRunner = ProactiveToolManager.defaultCheckRunner(scriptedToolRuntime),
                    scope = environmentScope,
                )
                memoryStoreBacking = JsonFileMemoryStore(File(baseDir, "data/memory.json"))
                // The memory manager reaches the sync engine through a lambda, since the engine is
                // built near the end of initialize.
                memoryManagerBacking = MemoryManager(memoryStoreBacking) { meshSyncEngineBacking }

                // Register existing scripted tools in the catalog
                for (scriptedTool in scriptedToolStoreBacking.listTools()) {
                    // Each stored scripted tool gets a CUSTOM, non-core catalog entry whose
                    // keywords are its parameter names. Only enabled tools are activated, matching
                    // the filter buildDynamicTools applies when it builds the tools to run.
                    toolCatalogBacking.register(ToolCatalogEntry(
                        name = scriptedTool.name,
                        description = scriptedTool.description,
                        category = ToolCategory.CUSTOM,
                        keywords = scriptedTool.parameterNames.toSet(),
                        isCore = false,
                    ))
                    if (scriptedTool.isEnabled) {
                        toolCatalogBacking.activate(scriptedTool.name)
                    }
                }
                val telegramBotService = OkHttpTelegramBotService()
                // Handles auto-replies on channels, reading the relay settings and base URL from
                // the current settings on each use. The runtime below calls it through
                // ChannelTurnCompletionHandler when a turn finishes.
                val channelAutoReplyDispatcher = ChannelAutoReplyDispatcher(
                    channelRegistryStore = channelRegistryStoreBacking,
                    baseUrlProvider = {
                        resolveBaseUrl(
                            selectedRegion = settingsStoreBacking.snapshot().selectedRegion,
                            customServerUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    authTokenProvider = ChannelAutoReplyTokenProvider()::invoke,
                    channelDispatchService = channelDispatchService,
                    relaySettingsProvider = { settingsStoreBacking.snapshot().telegramRelaySettings },
                )

                workflowStoreBacking = JsonFileWorkflowStore(File(baseDir, "data/workflows.json"))
                // The engine reads the executor lazily, and it creates a new LLM service and
                // rebuilds the system prompt from the current agent config on every call. A
                // provider or config change therefore applies to the next workflow run without
                // reinitializing.
                workflowRunnerBacking = WorkflowEngine(
                    toolExecutorProvider = { toolExecutorBacking },
                    llmServiceProvider = { createResolvedLlmService() },
                    systemPromptProvider = { systemPromptBuilder.build(settingsStoreBacking.snapshot().agentConfig) },
                    notificationService = notificationService,
                    scriptRuntime = scriptedToolRuntime,
                )
                toolExecutorBacking = AndroidToolExecutor.withBuiltIns(
                    toolCatalog = toolCatalogBacking,
                    additionalTools = listOf(
                        MemoryTool(store = memoryStoreBacking),
                        KnowledgeBaseTool(store = knowledgeBaseStoreBacking),
                        WebSearchTool(),
                        DeepResearchTool(),
                        DateTimeTool(),
                        CalculatorTool(),
                        TodoTool(
                            store = JsonFileTodoStore(File(baseDir, "data/todos.json")).also { todoStoreBacking = it },
                        ),
                        com.garlalin.agent.android.tools.TaskTool(
                            taskStore = JsonFileTaskStore(File(baseDir, "data/tasks.json")),
                        ),
                        DeviceInfoTool(
                            displayInfoProvider = applicationContextBacking?.let { ctx ->
                                AndroidDeviceDisplayInfoProvider(ctx)
                            } ?: NoOpDeviceDisplayInfoProvider(),
                            networkInfoProvider = applicationContextBacking?.let { ctx ->
                                AndroidDeviceNetworkInfoProvider(ctx)
                            } ?: NoOpDeviceNetworkInfoProvider(),
                        ),
                        ClipboardTool(clipboardService = clipboardService),
                        SelfConfigTool(settingsStore = settingsStoreBacking),
                        ExtensionsTool(
                            store = extensionsStoreBacking,
                            repositoryProvider = { repositoryBacking },
                            mcpManager = mcpManagerBacking,
                            pluginManager = pluginManager,
                        ),
                        CreateToolTool(
                            store = scriptedToolStoreBacking,
                            runtime = scriptedToolRuntime,
                            catalog = toolCatalogBacking,
                            secretStore = toolSecretStoreBacking,
                            proactiveToolManager = proactiveToolManagerBacking,
                        ),
                        RenderUiTool(),
                        RemoteCliTool(
                            settingsStore = settingsStoreBacking,
                            meshGateway = meshGatewayBacking,
                        ),
                        MeshTransferTool(
                            meshGateway = meshGatewayBacking,
                            repositoryProvider = { repositoryBacking },
                        ),
                        TextTransformTool(),
                        PasswordGeneratorTool(),
                        WebFetchTool(),
                        WebAutomateTool(service = webAutomationService),
                        LocationTool(
                            urlOpener = urlOpener,
                            currentLocationService = currentLocationService,
                            permissionRequester = GeofencePermissionCoordinator,
                        ),
                        WeatherTool(),
                        HealthTool(healthService = healthService),
                        CalendarTool(calendarService = calendarService),
                        ContactsTool(contactsService = contactsService),
                        RemindersTool(
                            store = JsonFileReminderStore(File(baseDir, "data/reminders.json")),
                            notificationService = notificationService,
                        ),
                        GeofenceTool(
                            store = geofenceStore,
                            permissionRequester = GeofencePermissionCoordinator,
                            monitorService = geofenceMonitorService,
                        ),
                        NotesTool(store = JsonFileNotesStore(File(baseDir, "data/notes.json"))),
                        CloudFilesTool(
                            localRoot = File(baseDir, "Documents"),
                            sharedRoot = File(baseDir, "SharedDocuments"),
                        ),
                        PhoneCallTool(intentLauncher = intentLauncher),
                        EmailTool(launcher = intentLauncher),
                        MessagingTool(
                            launcher = intentLauncher,
                            telegramBotService = telegramBotService,
                            settingsStore = settingsStoreBacking,
                            channelRegistryStore = channelRegistryStoreBacking,
                        ),
                        ReadChannelMessagesTool(
                            settingsStore = settingsStoreBacking,
                            outputDirectory = File(baseDir, "Channels"),
                            channelRegistryStore = channelRegistryStoreBacking,
                        ),
                        com.garlalin.agent.android.tools.AppLauncherTool(
                            launcherService = appLauncherService,
                        ),
                        com.garlalin.agent.android.tools.ShareTool(
                            shareService = shareService,
                        ),
                        com.garlalin.agent.android.tools.HapticsTool(
                            hapticsService = hapticsService,
                        ),
                        AudioRecordTool(
                            recordingService = audioRecordingService,
                            sttGateway = serverSttGateway,
                        ),
                        BarcodeTool(
                            service = AndroidBarcodeService(),
                            outputStore = FileBarcodeOutputStore(File(baseDir, "Barcodes")),
                            searchRoots = listOf(File(baseDir, "Barcodes"), File(baseDir, "GeneratedMedia"), File(baseDir, "workspace"), baseDir),
                        ),
                        CameraTool(
                            captureService = cameraCaptureService,
                        ),
                        CameraStreamTool(
                            captureService = cameraCaptureService,
                            sessionService = InMemoryCameraStreamSessionService(),
                        ),
                        com.garlalin.agent.android.tools.MusicTool(
                            playbackService = musicPlaybackService,
                        ),
                        FocusModeTool(
                            store = JsonFileFocusModeStore(File(baseDir, "data/focus-mode.json")),
                        ),
                        TtsTool(
                            localTtsService = localTtsService,
                            serverGateway = serverTtsGateway,
                            serverAudioStore = serverAudioStore,
                            shareService = shareService,
                            recordingsDirectories = listOf(File(baseDir, "Recordings"), File(baseDir, "workspace/Recordings")),
                        ),
                        MediaTool(
                            gateway = mediaGateway,
                            outputStore = FileMediaOutputStore(File(baseDir, "GeneratedMedia")),
                            searchRoots = listOf(File(baseDir, "GeneratedMedia"), File(baseDir, "workspace"), File(baseDir, "workspace/Recordings"), File(baseDir, "Recordings"), baseDir),
                        ),
                        NotificationTool(notificationService = notificationService),
                        ScheduleTaskTool(scheduledTaskService = scheduledTaskServiceBacking),
                        SessionsSpawnTool(repositoryProvider = { repositoryBacking }, runtimeProvider = { runtimeBacking }),
                        SessionsListTool(repositoryProvider = { repositoryBacking }, runtimeProvider = { runtimeBacking }),
                        SessionsHistoryTool(repositoryProvider = { repositoryBacking }),
                        SessionsSendTool(repositoryProvider = { repositoryBacking }, runtimeProvider = { runtimeBacking }),
                        StoreSearchTool(
                            settingsStore = settingsStoreBacking,
                            catalog = toolCatalogBacking,
                            extensionsStore = extensionsStoreBacking,
                            scriptedToolStore = scriptedToolStoreBacking,
                            mcpManager = mcpManagerBacking,
                        ),
                        WorkflowTool(
                            store = workflowStoreBacking,
                            runner = workflowRunnerBacking,
                        ),
                        com.garlalin.agent.android.tools.PdfTool(
                            service = AndroidPdfService(
                                appContext ?: throw IllegalStateException("PdfTool requires Android application context"),
                            ),
                            outputDirectory = File(baseDir, "Documents"),
                            searchRoots = listOf(File(baseDir, "Documents"), File(baseDir, "workspace"), baseDir),
                        ),
                        FileManagerTool(sandboxRoot = workspaceRoot),
                        ZipTool(sandboxRoot = workspaceRoot),
                        com.garlalin.agent.android.tools.ShortcutsTool(
                            shortcutService = shortcutService,
                        ),
                        SpectrionHelpTool(),
                        SessionStatusTool(
                            settingsStore = settingsStoreBacking,
                            conversationCountProvider = { repositoryBacking.snapshotConversations().size },
                            activeToolNamesProvider = { toolExecutorBacking.definitions.map { it.name } },
                            runStatesProvider = { runtimeBacking.runStates.value },
                        ),
                    ),
                    // Enabled scripted tools, the mesh peers' tools, the MCP servers' tools and
                    // the plugin tools, read on each call so installs and connects show at once.
                    extraToolsProvider = { buildDynamicTools(pluginManager, scriptedToolRuntime) },
                )

                // Conversations are kept in SQLite under data/conversations.db. The repository
                // also gets the older JSON file path and a one-message assistant chat as its
                // initial conversation list.
                repositoryBacking = SQLiteConversationRepository(
                    databaseFile = File(baseDir, "data/conversations.db"),
                    legacyJsonFile = File(baseDir, "data/conversations.json"),
                    initialConversations = listOf(
                        Conversation(
                            title = "New Chat",
                            messages = listOf(
                                textMessage(
                                    MessageRole.ASSISTANT,
                                    "Android runtime is now wired with persisted providers, conversation storage, and core agent tools. Next: expand tool parity and platform integrations.",
                                ),
                            ),
                        ),
                    ),
                )

                // The multi-agent subsystems share the "runtime_infra" preferences, falling back
                // to the default preferences. The lane manager is built before the runtime that
                // takes it.
                val agentRegPrefs: SharedPreferences? = appContext?.getSharedPreferences("runtime_infra", Context.MODE_PRIVATE)
                executionLaneManagerBacking = ExecutionLaneManager()
                // The factory builds a new AgentService for every turn, so each turn picks up the
                // current provider, settings, prompt, approvals and thinking level. It reads
                // hookRunnerBacking and thinkingLevelManagerBacking, which are assigned after this
                // constructor, so no turn may start before initialize has finished.
                runtimeBacking = DefaultAgentRuntime(
                    repository = repositoryBacking,
                    agentServiceFactory = AgentServiceFactory { conversationId, userMessage, onEvent ->
                        val conversation = repositoryBacking.getConversation(conversationId)
                        // A missing conversation, or one without an agent id, runs as "default".
                        // That id keys both the approval gate and the hooks.
                        val agentId = conversation?.agentId ?: "default"
                        AgentService(
                            llmService = createResolvedLlmService(),
                            toolExecutor = approvalGated(toolExecutorBacking, agentId),
                            config = settingsStoreBacking.snapshot().agentConfig.let { config ->
                                config.copy(
                                    maxToolIterations = config.maxToolIterations.coerceAtLeast(4),
                                )
                            },
                            // The message-received hooks (the link context among them) may extend
                            // the prompt built for this turn.
                            systemPrompt = runBlocking {
                                // runBlocking holds the calling thread until the hooks finish,
                                // because the factory lambda is not a suspend function. The third
                                // element of the hooks' result becomes the system prompt, and a
                                // null there leaves the turn with an empty prompt.
                                hookRunnerBacking.runMessageReceivedHooks(
                                    agentId = agentId,
                                    conversationId = conversationId,
                                    messageText = userMessage,
                                    systemPrompt = systemPromptBuilder.build(
                                        config = settingsStoreBacking.snapshot().agentConfig,
                                        conversation = conversation,
                                        latestUserMessage = userMessage,
                                    ),
                                ).third.orEmpty()
                            },
                            model = conversation?.modelOverride,
                            onEvent = onEvent,
                            textSanitizer = { text -> BlockTagStripper.stripAll(text) },
                            toolResultTruncator = { messages ->
                                ToolResultTruncator.truncateOversized(
                                    messages = messages,
                                    contextWindowTokens = createResolvedLlmService().maxContextTokens,
                                )
                            },
                            todoChecker = { conversationId ->
                                runCatching { todoStoreBacking.pendingCount(conversationId) }.getOrDefault(0)
                            },
                            todoClearer = { conversationId ->
                                runCatching { todoStoreBacking.clear(conversationId) }
                                Unit
                            },
                            todoFormatter = { conversationId ->
                                runCatching { todoStoreBacking.formattedList(conversationId) }.getOrDefault("Items pending")
                            },
                            // The level set by /think or /elevated for this chat, as the active
                            // provider's request parameters, for a model that supports thinking.
                            thinking = settingsStoreBacking.snapshot().let { s -> s.providers.firstOrNull { it.id == s.activeProviderId } }?.let { provider ->
                                val modelId = conversation?.modelOverride ?: provider.model
                                // Thinking parameters are built only when a provider matches
                                // activeProviderId and the model supports thinking. That model is
                                // the conversation's override, or else the provider's model; in
                                // every other case thinking is null. The provider's wire name is
                                // passed only for the two provider types tested here, and null for
                                // any other type.
                                thinkingLevelManagerBacking.takeIf { it.modelSupportsThinking(modelId) }
                                    ?.thinkingParameters(modelId, thinkingLevelManagerBacking.effectiveLevel(conversationId), provider.type.wireName.takeIf { provider.type == LlmProviderType.ANTHROPIC || provider.type == LlmProviderType.OPEN_AI })
                            },
                        )
                    },
                    turnCompletionHandler = ChannelTurnCompletionHandler(channelAutoReplyDispatcher),
                    streamTextSanitizer = { text -> BlockTagStripper.stripForStreaming(text) },
                    executionLaneManager = executionLaneManagerBacking,
                )
                // Brings incoming channel messages into the repository and starts runtime turns
                // for them. The poll loop launched at the end of initialize drives it.
                val channelInboxSyncService = ChannelInboxSyncService(
                    settingsStore = settingsStoreBacking,
                    channelRegistryStore = channelRegistryStoreBacking,
                    repository = repositoryBacking,
                    runtime = runtimeBacking,
                    authTokenProvider = ChannelInboxTokenProvider()::invoke,
                    inboxService = OkHttpChannelInboxService(),
                )

                // Initialize multi-agent runtime subsystems
                agentRegistryBacking = AgentRegistry(agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext))
                // Agent and subagent registries share agentRegPrefs, as do the router, approvals,
                // usage tracker, watchdog, evolution engine, summarizer and heartbeat below.
                subagentRegistryBacking = SubagentRegistry(agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext))
                sessionMessengerBacking = SessionMessenger()
                // The router reads the agent registry through a lambda, so it always sees the
                // instance assigned just above.
                intentRouterBacking = IntentRouter(
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    registryProvider = { agentRegistryBacking },
                )
                directiveParserBacking = DirectiveParser()
                thinkingLevelManagerBacking = ThinkingLevelManager()
                // The hook runner is created after the runtime, and the built-in link hook is
                // registered right away at priority 20. The factory's MESSAGE_RECEIVED call can
                // therefore find it on every turn.
                hookRunnerBacking = HookRunner()
                // The built-in hook appends the context of the pages linked in the user message
                // to the system prompt.
                hookRunnerBacking.registerCustomHook(
                    definition = HookDefinition(
                        id = "builtin-link-understanding",
                        name = "Link Understanding",
                        event = HookEvent.MESSAGE_RECEIVED,
                        priority = 20,
                        source = HookSource.BUILTIN,
                    ),
                    handler = LinkContextHook()::invoke,
                )

                val approvalPrefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext)
                // approvalGated consults this manager on every tool call the agent makes.
                approvalManagerBacking = ApprovalManager(approvalPrefs)

                // Usage is checked against the auth base URL, which comes from the custom server
                // URL alone, while most other services use resolveBaseUrl with the region as well.
                planUsageTrackerBacking = PlanUsageTracker(
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    authBaseUrlProvider = {
                        resolveAuthBaseUrl(settingsStoreBacking.snapshot().customServerUrl)
                    },
                    authTokenProvider = {
                        settingsStoreBacking.snapshot().authToken
                    },
                )

                chatWatchdogBacking = ChatWatchdog(
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    serverBaseUrl = {
                        resolveBaseUrl(
                            selectedRegion = settingsStoreBacking.snapshot().selectedRegion,
                            customServerUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    authTokenProvider = { settingsStoreBacking.snapshot().authToken },
                )
                // The watchdog holds the runtime through a weak reference, so it does not keep the
                // runtime alive by itself.
                chatWatchdogBacking.runtime = WeakReference(runtimeBacking)

                // The engine reads conversations and agent config through providers and can write
                // a new agent config back through settings update. A missing plan is reported as
                // "free".
                evolutionEngineBacking = EvolutionEngine(
                    storageDir = File(baseDir, "evolution"),
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    serverBaseUrlProvider = {
                        resolveBaseUrl(
                            selectedRegion = settingsStoreBacking.snapshot().selectedRegion,
                            customServerUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    authTokenProvider = { settingsStoreBacking.snapshot().authToken },
                    subscriptionPlanProvider = { settingsStoreBacking.snapshot().subscription.plan ?: "free" },
                    conversationProvider = { repositoryBacking.snapshotConversations() },
                    llmServiceProvider = { createResolvedLlmService() },
                    agentConfigProvider = { settingsStoreBacking.snapshot().agentConfig },
                    agentConfigUpdater = { config ->
                        settingsStoreBacking.update { snapshot ->
                            snapshot.copy(agentConfig = config)
                        }
                    },
                )

                // The coordinator reads the mesh runtime snapshot on demand and uses the same
                // device-type rule as the mesh manager: a large screen or bigger gives IPAD,
                // otherwise IPHONE.
                meshCoordinatorBacking = MeshCoordinator(
                    { meshGatewayBacking.runtimeSnapshot() },
                    {
                        val screenSize = appContext?.resources?.configuration?.screenLayout?.and(Configuration.SCREENLAYOUT_SIZE_MASK)
                        if (screenSize != null && screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) MeshDeviceType.IPAD else MeshDeviceType.IPHONE
                    },
                )
                // The sync engine reaches the repository, memory, scripted-tool and extension
                // stores through providers, while the mesh gateway is passed directly.
                meshSyncEngineBacking = MeshSyncEngine(
                    meshGateway = meshGatewayBacking,
                    repositoryProvider = { repositoryBacking },
                    memoryStoreProvider = { memoryStoreBacking },
                    scriptedToolStoreProvider = { scriptedToolStoreBacking },
                    extensionsStoreProvider = { extensionsStoreBacking },
                )
                // Remote deltas arrive as a JSON string. runCatching swallows any decode or apply
                // failure, so a bad batch is dropped and no error reaches the mesh manager.
                meshGatewayBacking.syncDeltaHandler = { deltasJson ->
                    runCatching {
                        // ignoreUnknownKeys lets deltas carrying extra fields still decode. A new
                        // Json configuration is built for each batch.
                        val deltas = Json { ignoreUnknownKeys = true }.decodeFromString<List<SyncDelta>>(deltasJson)
                        meshSyncEngineBacking.handleRemoteDeltas(deltas)
                    }
                }

                // The summarizer stores summaries through the memory store and creates its LLM
                // service on each use.
                conversationSummarizerBacking = ConversationSummarizer(
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    memoryStoreProvider = { memoryStoreBacking },
                    llmServiceProvider = { createResolvedLlmService() },
                )

                proactiveExecutionQueueBacking = ProactiveExecutionQueue()
                // Runs three tasks: cleanup, geofence sync against the shared store and monitor,
                // and proactive tool reconnect.
                heartbeatManagerBacking = HeartbeatManager(
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    getConfig = { settingsStoreBacking.snapshot().agentConfig },
                    tasks = listOf(
                        HeartbeatCleanupTask()::invoke,
                        { GeofenceSyncTask(geofenceMonitorService, geofenceStore)() },
                        { ProactiveToolReconnectTask()() },
                    ),
                    scope = environmentScope,
                )
                // Heartbeat starts only if it was enabled in the settings at initialization time.
                // Nothing here reacts to the setting changing later.
                if (settingsStoreBacking.snapshot().agentConfig.enableHeartbeat) {
                    heartbeatManagerBacking.start()
                }

                // Reconnect the persisted MCP servers in the background, so that slow servers do
                // not block initialization.
                environmentScope.launch { reconnectMcpServers() }
                // Relaunch the proactive tools that were running
                environmentScope.launch { proactiveToolManagerBacking.reconnectIfNeeded() }
                // Load the installed plugins, so their tools reach the executor
                environmentScope.launch { initializePlugins(pluginManager) }
                // Register geofence triggers for the stored geofences
                environmentScope.launch { GeofenceSyncTask(geofenceMonitorService, geofenceStore)() }
                // Connect the mesh when paired, then send the initial sync after 2 seconds
                environmentScope.launch {
                    // The mesh connects first, if paired. The initial sync runs only after that
                    // call returns and a further 2000 ms have passed.
                    startMeshGatewayIfPaired()
                    kotlinx.coroutines.delay(2000)
                    meshSyncEngineBacking.performInitialSync()
                }
                // Poll the channel inboxes every 15 seconds
                environmentScope.launch { ChannelInboxPollLoop(channelInboxSyncService)() }
                // Keep the live status notification in step with the running turns
                environmentScope.launch { observeRunStates() }

                // Setting the flag last publishes every field above to threads that read it. It is
                // also what makes later calls take the fast path.
                initialized = true
            }
        }

    }

    /**
     * Every getter from here on runs ensureInitialized before returning its backing field.
     * Whichever caller comes first therefore triggers setup if the app has not run it.
     */
    val settingsStore: AppSettingsStore
        get() {
            ensureInitialized()
            return settingsStoreBacking
        }

    val channelRegistryStore: ChannelRegistryStore
        get() {
            ensureInitialized()
            return channelRegistryStoreBacking
        }

    /**
     * The same repository instance is handed to tools, the runtime and the mesh sync engine, so
     * changes made through it reach all of them.
     */
    val repository: ConversationRepository
        get() {
            ensureInitialized()
            return repositoryBacking
        }

    /**
     * The per-turn AgentService factory lives inside this runtime, so each turn started through it
     * is built from the current settings.
     */
    val runtime: AgentRuntimeContract
        get() {
            ensureInitialized()
            return runtimeBacking
        }

    /** The names the chat view model reads the repository and runtime under. */
    val conversationRepository: ConversationRepository get() = repository
    /**
     * Both aliases go through the checked getters above, so they initialize on first use just as
     * those do.
     */
    val agentRuntime: AgentRuntimeContract get() = runtime

    val providerFactory: AndroidProviderFactory
        get() {
            ensureInitialized()
            return providerFactoryBacking
        }

    val authSessionManager: AuthSessionManager
        get() {
            ensureInitialized()
            return authSessionManagerBacking
        }

    val billingManager: BillingManager
        get() {
            ensureInitialized()
            return billingManagerBacking
        }

    val updateChecker: AppUpdateChecker
        get() {
            ensureInitialized()
            return updateCheckerBacking
        }

    val toolCatalog: ToolCatalog
        get() {
            ensureInitialized()
            return toolCatalogBacking
        }

    val todoStore: TodoStore
        get() {
            ensureInitialized()
            return todoStoreBacking
        }

    val uploadedFilesStore: UploadedFilesStore
        get() {
            ensureInitialized()
            return uploadedFilesStoreBacking
        }

    val agentRegistry: AgentRegistry
        get() {
            ensureInitialized()
            return agentRegistryBacking
        }

    val subagentRegistry: SubagentRegistry
        get() {
            ensureInitialized()
            return subagentRegistryBacking
        }

    val sessionMessenger: SessionMessenger
        get() {
            ensureInitialized()
            return sessionMessengerBacking
        }

    val intentRouter: IntentRouter
        get() {
            ensureInitialized()
            return intentRouterBacking
        }

    val directiveParser: DirectiveParser
        get() {
            ensureInitialized()
            return directiveParserBacking
        }

    val thinkingLevelManager: ThinkingLevelManager
        get() {
            ensureInitialized()
            return thinkingLevelManagerBacking
        }

    val hookRunner: HookRunner
        get() {
            ensureInitialized()
            return hookRunnerBacking
        }

    val approvalManager: ApprovalManager
        get() {
            ensureInitialized()
            return approvalManagerBacking
        }

    val planUsageTracker: PlanUsageTracker
        get() {
            ensureInitialized()
            return planUsageTrackerBacking
        }

    val executionLaneManager: ExecutionLaneManager
        get() {
            ensureInitialized()
            return executionLaneManagerBacking
        }

    val chatWatchdog: ChatWatchdog
        get() {
            ensureInitialized()
            return chatWatchdogBacking
        }

    val heartbeatManager: HeartbeatManager
        get() {
            ensureInitialized()
            return heartbeatManagerBacking
        }

    val evolutionEngine: EvolutionEngine
        get() {
            ensureInitialized()
            return evolutionEngineBacking
        }

    /**
     * Exposed as the WorkflowStore interface, though initialize stores a JSON-file implementation.
     */
    val workflowStore: WorkflowStore
        get() {
            ensureInitialized()
            return workflowStoreBacking
        }

    val meshSyncEngine: MeshSyncEngine
        get() {
            ensureInitialized()
            return meshSyncEngineBacking
        }

    val meshCoordinator: MeshCoordinator
        get() {
            ensureInitialized()
            return meshCoordinatorBacking
        }

    val wakeWordManager: WakeWordManager
        get() {
            ensureInitialized()
            return wakeWordManagerBacking
        }

    val conversationSummarizer: ConversationSummarizer
        get() {
            ensureInitialized()
            return conversationSummarizerBacking
        }

    val proactiveExecutionQueue: ProactiveExecutionQueue
        get() {
            ensureInitialized()
            return proactiveExecutionQueueBacking
        }

    val toolSecretStore: ToolSecretStore
        get() {
            ensureInitialized()
            return toolSecretStoreBacking
        }

    val mcpCredentialStore: McpCredentialStore
        get() {
            ensureInitialized()
            return mcpCredentialStoreBacking
        }

    val mcpManager: AndroidMcpManager
        get() {
            ensureInitialized()
            return mcpManagerBacking
        }

    /**
     * A counter whose changes tell observers to reload the knowledge base. Each change raises it
     * by one, so every new value differs from the last, though a StateFlow collector may see only
     * the latest of several quick changes.
     */
    private val knowledgeBaseRefreshTokenBacking = MutableStateFlow(0)
    /**
     * Called by the tracking store after each add. It bumps the counter, then, once the sync
     * engine exists, queues a CREATE delta with the document's id, name and content.
     */
    internal fun handleKnowledgeBaseDocumentAdded(document: KnowledgeDocument) {
        knowledgeBaseRefreshTokenBacking.value = knowledgeBaseRefreshTokenBacking.value + 1
        // The store is created before the sync engine, so a document added in that window updates
        // the counter but queues no mesh delta.
        if (::meshSyncEngineBacking.isInitialized) {
            meshSyncEngineBacking.trackKnowledgeBaseDocument(document.id, document.name, document.content, SyncAction.CREATE)
        }
    }

    internal fun handleKnowledgeBaseDocumentRemoved(documentId: String) {
        knowledgeBaseRefreshTokenBacking.value = knowledgeBaseRefreshTokenBacking.value + 1
        if (::meshSyncEngineBacking.isInitialized) {
            // A removal has only an id, so the DELETE delta carries empty name and content.
            meshSyncEngineBacking.trackKnowledgeBaseDocument(documentId, "", "", SyncAction.DELETE)
        }
    }

    /**
     * Rebuilt on every read by the executor's extraToolsProvider, so each call gets new
     * ScriptedAndroidTool wrappers for the tools enabled at that moment. The result lists scripted
     * tools first, then mesh proxy tools, MCP tools and plugin tools.
     */
    private fun buildDynamicTools(
        pluginManager: AndroidPluginManager,
        scriptedToolRuntime: RhinoScriptedToolRuntime,
    ): List<AndroidAgentTool> {
        val scriptedTools = scriptedToolStoreBacking.listTools()
            .filter { it.isEnabled }
            .map { ScriptedAndroidTool(it, scriptedToolRuntime) }
        val meshProxyTools = meshGatewayBacking.remoteProxyTools()
        val mcpTools = mcpManagerBacking.dynamicTools()
        return scriptedTools + meshProxyTools + mcpTools + pluginManager.dynamicTools()
    }

    /** Refresh signal for knowledge-base observers. */
    val knowledgeBaseRefreshToken: StateFlow<Int> get() = knowledgeBaseRefreshTokenBacking.asStateFlow()
    val proactiveToolManager: ProactiveToolManager
        get() {
            ensureInitialized()
            return proactiveToolManagerBacking
        }

    /**
     * One-line form of the same checked getter, like the scripted tool store on the next line.
     */
    val memoryStore: MemoryStore get() { ensureInitialized(); return memoryStoreBacking }
    val scriptedToolStore: ScriptedToolStore get() { ensureInitialized(); return scriptedToolStoreBacking }

    val knowledgeBaseStore: KnowledgeBaseStore

        get() {
            ensureInitialized()
            return knowledgeBaseStoreBacking
        }

    fun listKnowledgeBaseDocuments(): List<KnowledgeDocument> {
        ensureInitialized()
        // Reads through the tracking wrapper, which passes reads to the JSON-file store.
        return knowledgeBaseStoreBacking.listDocuments()
    }

    /** Removes a knowledge-base document; fails if no document has the given id. */
    fun removeKnowledgeBaseDocument(documentId: String): Result<Unit> {
        // When removeDocument returns false, check throws IllegalStateException with "Document not
        // found: <id>", and runCatching turns it into a failed Result. A successful removal also
        // bumps the refresh token through the tracking store.
        ensureInitialized()
        return runCatching {
            check(knowledgeBaseStoreBacking.removeDocument(documentId)) { "Document not found: $documentId" }
        }
    }

    /** Service that manages scheduled tasks. */
    val scheduledTaskService: ScheduledTaskService

        get() {
            ensureInitialized()
            return scheduledTaskServiceBacking
        }

    /**
     * Looks up the workflow, runs it with the given initial context and records the run. An
     * unknown id fails with "Workflow '<id>' not found."
     */
    suspend fun runWorkflow(workflowId: String, initialContext: Map<String, String> = emptyMap()): Result<WorkflowExecutionResult> {
        ensureInitialized()
        return runCatching {
            val workflow = workflowStoreBacking.get(workflowId) ?: error("Workflow '$workflowId' not found.")
            val result = workflowRunnerBacking.execute(workflow, initialContext)
            // The run is recorded only after execute returns, whether or not the result reports
            // success. If execute throws, nothing is recorded and the Result is a failure.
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

    /**
     * Goes through the channelRegistryStore getter, which does the initialization check itself.
     */
    fun channelRegistrySnapshot(): ChannelRegistrySnapshot {
        return channelRegistryStore.snapshot()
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
        // A limit of 0 or below is raised to 1, so at least one entry is requested.
        return memoryStoreBacking.list(limit = limit.coerceAtLeast(1))
    }

    /**
     * Only changes the catalog's active set, and returns what the catalog's activate or deactivate
     * reports.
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
        // Upsert, so installing a skill whose name already exists replaces it.
        extensionsStoreBacking.upsertSkill(skill)
    }

    fun uninstallMarketplaceSkill(name: String): Boolean {
        ensureInitialized()
        return extensionsStoreBacking.removeSkill(name)
    }

    /**
     * Creates the tool, or updates it if one with that name exists, then registers and activates
     * its catalog entry. A marketplace install always ends with the tool enabled and active.
     */
    fun installMarketplaceTool(definition: ScriptedToolDefinition): ScriptedToolDefinition {
        ensureInitialized()
        val installed = if (scriptedToolStoreBacking.getTool(definition.name) == null) {
            scriptedToolStoreBacking.createTool(definition)
        } else {
            // The update copies every field from the incoming definition and forces isEnabled to
            // true. It also passes a change note and the list of changed fields; a null result
            // from the store ends the install with an error.
            scriptedToolStoreBacking.updateTool(
                definition.name,
                "Updated from marketplace install",
                listOf("description", "parameters", "script", "mode", "requiredSecrets"),
            ) {
                it.copy(
                    description = definition.description,
                    parameterNames = definition.parameterNames,
                    parameterDescriptions = definition.parameterDescriptions,
                    requiredParameters = definition.requiredParameters,
                    script = definition.script,
                    requiredSecrets = definition.requiredSecrets,
                    isEnabled = true,
                    mode = definition.mode,
                    proactiveIntervalSeconds = definition.proactiveIntervalSeconds,
                )
            } ?: error("Tool '${definition.name}' could not be updated.")
        }
        // The catalog entry is built from the stored result, not the incoming definition, so
        // description and keywords match what was saved.
        toolCatalogBacking.register(
            ToolCatalogEntry(
                name = installed.name,
                description = installed.description,
                category = ToolCategory.CUSTOM,
                keywords = installed.parameterNames.toSet(),
                isCore = false,
            )
        )
        toolCatalogBacking.activate(installed.name)
        return installed
    }

    fun uninstallMarketplaceTool(name: String): Boolean {
        ensureInitialized()
        // Catalog entry and secrets are removed only when the store actually deleted the tool. An
        // unknown name returns false and changes nothing.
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
        // Saved under the tool's name, which is the key the scripted runtime's secretProvider uses
        // to read them.
        toolSecretStoreBacking.saveSecrets(name, secrets)
    }



    /**
     * Calls connectServer with persistOnSuccess set to true and returns the size of the collection
     * it gives back.
     */
    suspend fun connectMarketplaceMcpServer(
        name: String,
        url: String
    ): Int {
        ensureInitialized()
        return mcpManagerBacking.connectServer(
            name = name,
            url = url,
            persistOnSuccess = true
        ).size
    }

    fun marketplaceMcpSecrets(name: String): Map<String, String> {
        ensureInitialized()
        return mcpCredentialStoreBacking.getSecrets(name)
    }

    fun saveMarketplaceMcpSecrets(
        name: String,
        secrets: Map<String, String>
    ) {
        ensureInitialized()
        // Stored under the server name; the MCP manager's secretProvider reads them by that name
        // the next time it connects the server.
        mcpCredentialStoreBacking.saveSecrets(name, secrets)
    }

    fun disconnectMarketplaceMcpServer(name: String): Boolean {
        ensureInitialized()
        // Stored credentials are deleted only when the manager reports that the server was
        // disconnected.
        return mcpManagerBacking.disconnectServer(name).also { disconnected ->
            if (disconnected) {
                mcpCredentialStoreBacking.deleteSecrets(name)
            }
        }
    }

    fun installedMarketplaceNames(): Set<String> {
        ensureInitialized()
        // Merges skill, scripted tool and MCP server names into one set. A name used by more than
        // one kind appears once, and callers cannot tell which kind it came from.
        return buildSet {
            extensionsStoreBacking.listSkills().forEach { add(it.name) }
            scriptedToolStoreBacking.listTools().forEach { add(it.name) }
            extensionsStoreBacking.listMcpServers().forEach { add(it.name) }
        }
    }

    fun listInstalledSkills(): List<AndroidSkillDefinition> {
        ensureInitialized()
        return extensionsStoreBacking.listSkills()
    }

    fun listInstalledMcpServers(): List<AndroidMcpServerConfig> {
        ensureInitialized()
        return extensionsStoreBacking.listMcpServers()
    }

    fun setSkillEnabled(
        name: String,
        enabled: Boolean
    ): Boolean {
        ensureInitialized()
        // True when toggleSkill returns a result, false when it returns null.
        return extensionsStoreBacking.toggleSkill(name, enabled) != null
    }

    fun meshSnapshot(): MeshRuntimeSnapshot {
        ensureInitialized()
        return meshGatewayBacking.snapshot()
    }

    /**
     * Pairing starts here; pollMeshPairingStatus then checks the returned pairing id until it
     * reports success.
     */
    suspend fun startMeshPairing(): MeshPairingInitResult {
        ensureInitialized()
        return meshGatewayBacking.initiatePairing()
    }

    suspend fun pollMeshPairingStatus(pairingId: String): Boolean {
        ensureInitialized()
        return meshGatewayBacking.pollPairingStatus(pairingId)
    }

    @Throws(URISyntaxException::class)
    suspend fun completeMeshPairingFromUrl(pairingUrl: String) {
        ensureInitialized()
        // The URL is trimmed first, so a pasted link with surrounding whitespace still parses. The
        // annotation marks that parsing can throw URISyntaxException.
        meshGatewayBacking.completePairing(pairingUrl.trim())
    }

    suspend fun scanMeshPairingQr(useCamera: Boolean): String {
        ensureInitialized()
        // Unlike the composer methods, this one returns no Result: a cancelled scan throws
        // IllegalStateException straight to the caller.
        return meshQrScanServiceBacking.scan(useCamera = useCamera) ?: error("QR scan was cancelled.")
    }

    suspend fun unpairMesh() {
        ensureInitialized()
        meshGatewayBacking.unpair()
    }

    suspend fun captureComposerImage(useCamera: Boolean): Result<MessageContentBlock.ImagePath> {
        ensureInitialized()
        return runCatching {
            // A null capture means the user backed out, and the message depends on whether the
            // camera or the photo library was used. The MIME type comes from the file extension,
            // not the content.
            val captured = cameraCaptureServiceBacking.capture(useCamera)
                ?: error(if (useCamera) "Camera capture was cancelled." else "Photo library selection was cancelled.")
            MessageContentBlock.ImagePath(
                path = captured.path,
                mimeType = inferImageMimeType(captured.path)
            )
        }
    }

    suspend fun importComposerFiles(): Result<List<MessageContentBlock>> {
        ensureInitialized()
        return runCatching {
            // Both null and an empty list count as a cancelled selection, so a successful Result
            // always holds at least one block.
            documentImportServiceBacking.importDocuments()
                ?.takeIf { it.isNotEmpty() }
                ?: error("File selection was cancelled.")
        }
    }




    
    suspend fun importKnowledgeBaseDocuments(): Result<KnowledgeBaseImportReport> {
        ensureInitialized()
        return runCatching {
            // A missing report is treated as an import with nothing to report.
            knowledgeBaseImportServiceBacking.importDocuments()
                ?: KnowledgeBaseImportReport(emptyList(), emptyList())
        }
    }

    suspend fun importSharedContent(intent: Intent?): Result<List<MessageContentBlock>> {
        ensureInitialized()
        // The intent may be null and is passed through as is. A null result from the service
        // becomes an empty list.
        return runCatching { sharedContentImportServiceBacking.import(intent).orEmpty() }
    }

    suspend fun startComposerVoiceRecording(): Result<String> {
        ensureInitialized()
        return runCatching {
            // Every start outcome except Started becomes a failed Result with a message for the
            // UI. On success the Result holds the new recording's filename.
            when (val startResult = audioRecordingServiceBacking.start("voice_note")) {
                is StartRecordingResult.Started -> startResult.filename
                is StartRecordingResult.AlreadyRecording -> error("Already recording '${startResult.filename}'. Stop the current recording first.")
                is StartRecordingResult.PermissionDenied -> error("Microphone permission denied. Grant RECORD_AUDIO access to start recording.")
                is StartRecordingResult.PermissionUnavailable -> error("Microphone permission request unavailable. Open the app once and grant RECORD_AUDIO permission.")
                is StartRecordingResult.Failure -> error("Failed to start recording: ${startResult.message}")
            }
        }
    }

    suspend fun stopComposerVoiceRecording(): Result<ComposerVoiceCapture> {
        ensureInitialized()
        return runCatching {
            // Stops the recording, loads its bytes by filename, then transcribes them. A missing
            // file fails the whole call even though the recording did stop.
            val stopResult = when (val result = audioRecordingServiceBacking.stop()) {
                is StopRecordingResult.Stopped -> result
                is StopRecordingResult.NotRecording -> error("No active recording to stop.")
                is StopRecordingResult.Failure -> error("Failed to stop recording: ${result.message}")
            }
            val recording = audioRecordingServiceBacking
                .readRecording(stopResult.filename)
                ?: error("Recording file '${stopResult.filename}' could not be loaded.")

            buildComposerVoiceCapture(
                recording = recording,
                durationSeconds = stopResult.durationSeconds
            )
        }
    }

    suspend fun cancelComposerVoiceRecording(): Result<Unit> {
        ensureInitialized()
        return runCatching {
            // Stops and deletes the recording. Cancelling with nothing recording counts as
            // success, so the call can be repeated.
            when (val stopResult = audioRecordingServiceBacking.stop()) {
                is StopRecordingResult.Stopped -> {
                    val deleted = audioRecordingServiceBacking.deleteRecording(stopResult.filename)
                    if (!deleted) error("Stopped recording '${stopResult.filename}' but could not discard it.")
                }
                is StopRecordingResult.NotRecording -> Unit
                is StopRecordingResult.Failure -> error("Failed to cancel recording: ${stopResult.message}")
            }
        }
    }



    /**
     * Used by readBatterySnapshot when the battery intent lacks a valid level or scale.
     */
    private const val DEFAULT_BATTERY_LEVEL: Double = -1.0

    /**
     * Does no initialization check, and does nothing while no application context is held.
     */
    fun refreshWidgets() {
        applicationContextBacking?.let(AgentHomeWidgetUpdater::refresh)
    }

    fun copyTextToClipboard(text: String): Boolean {
        ensureInitialized()
        // Any exception from the clipboard write becomes false.
        return runCatching {
            clipboardServiceBacking.write(text)
        }.isSuccess
    }

    fun shareText(text: String): Boolean {
        ensureInitialized()
        return shareServiceBacking.shareText(text)
    }

    fun shareFile(path: String): Boolean {
        ensureInitialized()
        return shareServiceBacking.shareFile(path)
    }

    suspend fun shareConversationPdf(conversation: Conversation): Result<String> {
        ensureInitialized()
        return runCatching {
            // Exports the PDF, then opens the share sheet for it. If the sheet cannot be opened
            // the call fails, even though the export file was written. On success the Result holds
            // the PDF's absolute path.
            val export = conversationPdfExporterBacking.export(conversation)
            if (!shareServiceBacking.shareFile(export.absolutePath)) {
                error("Could not open the Android share sheet for ${export.name}.")
            }
            export.absolutePath
        }
    }

    fun shareMessageAttachment(block: MessageContentBlock): Boolean {
        ensureInitialized()
        // File, image path, audio and video blocks are shared from a resolved local path; an
        // inline image is first written to disk. Any block that cannot be resolved or written, and
        // any other block type, returns false, because a null result is compared with true.
        return when (block) {
            is MessageContentBlock.File -> resolveAttachmentPath(block.path)?.let(shareServiceBacking::shareFile) == true
            is MessageContentBlock.ImagePath -> resolveAttachmentPath(block.path)?.let(shareServiceBacking::shareImage) == true
            is MessageContentBlock.Image -> persistInlineImage(block.data, block.mimeType)?.let(shareServiceBacking::shareImage) == true
            is MessageContentBlock.Audio -> resolveAttachmentPath(block.path)?.let(shareServiceBacking::shareFile) == true
            is MessageContentBlock.Video -> resolveAttachmentPath(block.path)?.let(shareServiceBacking::shareFile) == true
            else -> false
        }
    }

    /**
     * The agent's tool calls pass the approval manager first: a call that a rule of its tool does
     * not let through waits for approve or deny.
     */
    private fun approvalGated(executor: AndroidToolExecutor, agentId: String): ToolExecutorContract =
        object : ToolExecutorContract {
            // Definitions and turn preparation pass straight to the wrapped executor; only execute
            // is gated.
            override val definitions get() = executor.definitions

            override suspend fun prepareForTurn(userMessage: String, conversationId: String?) =
                executor.prepareForTurn(userMessage, conversationId)

            override suspend fun execute(call: ToolCallRequest): ToolResult {
                // A request already APPROVED runs at once without waiting. Any other status waits
                // for a decision, and a false answer returns an error result, so the tool never
                // runs.
                val request = approvalManagerBacking.requestApproval(call.name, call.arguments, agentId)
                if (request.status != ApprovalStatus.APPROVED && !approvalManagerBacking.waitForApproval(request.id)) {
                    return ToolResult("Tool call '${call.name}' was not approved.", isError = true)
                }
                return executor.execute(call)
            }
        }

    /**
     * Runs initialize with a base under the JVM temp directory and no Android context when nothing
     * has set up the environment yet.
     */
    private fun ensureInitialized() {
        if (!initialized) {
            initialize(File(System.getProperty("java.io.tmpdir"), "agent-android"))
        }
    }

    /**
     * Returns an absolute path only for a file that exists inside the base directory. Blank input,
     * an unset root, or no match returns null.
     */
    private fun resolveAttachmentPath(path: String): String? {
        if (path.isBlank()) {
            return null
        }
        val root = rootDirectoryBacking ?: return null
        val direct = File(path)
        // An absolute path is accepted only if it exists and its canonical form lies under the
        // root.
        if (direct.isAbsolute && direct.exists() && isInsideDirectory(direct, root)) {
            return direct.absolutePath
        }
        // Relative paths are looked up in the root and its known media folders, first match wins.
        val candidates = listOf(
            File(root, path),
            File(root, "workspace/$path"),
            File(root, "Documents/$path"),
            File(root, "GeneratedMedia/$path"),
            File(root, "Recordings/$path"),
            File(root, "Channels/$path"),
        )
        // For example, "clip.m4a" is tried as root/clip.m4a, then root/workspace/clip.m4a, and so
        // on through Channels. A candidate that escapes the root through ".." is skipped by the
        // canonical check.
        return candidates.firstOrNull { it.exists() && isInsideDirectory(it, root) }?.absolutePath
    }

    /**
     * Comparing canonical paths resolves "..", "." and symbolic links before the prefix test.
     * Path.startsWith compares whole path elements, so a sibling such as root-old does not match
     * root. Any I/O error counts as outside.
     */
    private fun isInsideDirectory(file: File, base: File): Boolean =
        runCatching {
            file.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
        }.getOrDefault(false)

    /**
     * The extension comes from a substring match on the MIME type: "image/png" gives png,
     * "image/webp" gives webp, and anything else, "image/gif" included, gives jpg. A missing root
     * or a failed write returns null.
     */
    private fun persistInlineImage(bytes: ByteArray, mimeType: String): String? {
        val root = rootDirectoryBacking ?: return null
        val extension = when {
            mimeType.contains("png", ignoreCase = true) -> "png"
            mimeType.contains("webp", ignoreCase = true) -> "webp"
            else -> "jpg"
        }
        return runCatching {
            val outputDir = File(root, "GeneratedMedia/shared").apply { mkdirs() }
            // The name carries the current time in milliseconds.
            val outputFile = File(outputDir, "shared_${System.currentTimeMillis()}.$extension")
            outputFile.writeBytes(bytes)
            outputFile.absolutePath
        }.getOrNull()
    }

    private suspend fun buildComposerVoiceCapture(
        recording: AudioRecordingBlob,
        durationSeconds: Double,
    ): ComposerVoiceCapture {
        // The device locale's language code is sent to speech-to-text, or "en" when it is blank.
        val language = Locale.getDefault().language.takeIf(String::isNotBlank) ?: "en"
        val transcription = runCatching {
            serverSttGatewayBacking.transcribe(
                audioBase64 = Base64.getEncoder().encodeToString(recording.bytes),
                language = language,
            ).trim()
        }
        // A failed or blank transcription leaves suggestedText null, and the audio is attached
        // either way. The status message then tells the three cases apart: transcribed, failed
        // with the error message, or empty.
        val suggestedText = transcription.getOrNull()?.takeIf(String::isNotBlank)
        val statusMessage = when {
            suggestedText != null -> "Voice note transcribed and attached."
            transcription.isFailure -> "Voice note attached. Transcription unavailable: ${transcription.exceptionOrNull()?.message ?: "Unknown speech-to-text error."}"
            else -> "Voice note attached."
        }
        return ComposerVoiceCapture(
            audio = MessageContentBlock.Audio(
                path = recording.entry.path,
                durationSeconds = durationSeconds,
                transcription = suggestedText,
            ),
            suggestedText = suggestedText,
            statusMessage = statusMessage,
        )
    }

    /**
     * Only the text after the last dot is checked, case-insensitively: "a.PNG" gives image/png. A
     * path with no dot, or an unknown extension, falls back to image/jpeg.
     */
    private fun inferImageMimeType(path: String): String =
        when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> "image/jpeg"
        }

    private fun readBatterySnapshot(context: Context): Pair<Double, Boolean>? {
        // Passing a null receiver only reads the sticky battery broadcast and registers nothing.
        // If no broadcast is available the snapshot is null.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        // Level is divided by scale, so 42 of 100 gives 0.42. A negative level or a non-positive
        // scale gives DEFAULT_BATTERY_LEVEL.
        val batteryLevel = if (level >= 0 && scale > 0) level.toDouble() / scale.toDouble() else DEFAULT_BATTERY_LEVEL
        // A full battery also counts as charging.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return batteryLevel to isCharging
    }

    private fun createResolvedLlmService(): LlmService {
        // Called on every use, so the active provider in the current settings is picked each time.
        // When the factory returns null, PreviewLlmService is used.
        return providerFactoryBacking.createActiveProvider() ?: PreviewLlmService()
    }

    /**
     * What stopComposerVoiceRecording returns. suggestedText is null when transcription failed or
     * came back blank, and statusMessage describes which case occurred.
     */
    data class ComposerVoiceCapture(
        val audio: MessageContentBlock.Audio,
        val suggestedText: String? = null,
        val statusMessage: String? = null,
    )
}
