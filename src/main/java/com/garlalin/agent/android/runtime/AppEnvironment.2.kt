package com.garlalin.agent.android.runtime

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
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
import com.garlalin.agent.android.core.model.Conversation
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
import com.garlalin.agent.android.mesh.MeshQrScanService
import com.garlalin.agent.android.mesh.NoOpMeshQrScanService
import com.garlalin.agent.android.plugin.AndroidPluginManager
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.ChannelRegistryStore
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
import com.garlalin.agent.android.state.McpCredentialStore
import com.garlalin.agent.android.state.MemoryStore
import com.garlalin.agent.android.state.SQLiteConversationRepository
import com.garlalin.agent.android.state.ScriptedToolStore
import com.garlalin.agent.android.state.TodoStore
import com.garlalin.agent.android.state.ToolSecretStore
import com.garlalin.agent.android.state.TrackingKnowledgeBaseStore
import com.garlalin.agent.android.state.UploadedFilesStore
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

import java.io.File
import java.lang.ref.WeakReference
import java.time.ZoneId
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object AppEnvironment {
    @Volatile private var initialized = false
    private var applicationContextBacking: Context? = null
    private lateinit var executionLaneManagerBacking: ExecutionLaneManager
    private lateinit var rootDirectoryBacking: File
    private lateinit var settingsStoreBacking: AppSettingsStore
    private lateinit var providerFactoryBacking: AndroidProviderFactory
    private lateinit var authSessionManagerBacking: AuthSessionManager
    private lateinit var billingManagerBacking: BillingManager
    private lateinit var updateCheckerBacking: AppUpdateChecker
    private lateinit var liveStatusNotifierBacking: LiveStatusNotifier
    private lateinit var wakeWordManagerBacking: WakeWordManager
    private lateinit var toolCatalogBacking: ToolCatalog
    private lateinit var extensionsStoreBacking: ExtensionsStore
    private lateinit var skillCatalogBacking: SkillCatalog
    private lateinit var mcpManagerBacking: AndroidMcpManager
    private lateinit var mcpCredentialStoreBacking: McpCredentialStore
    private lateinit var meshGatewayBacking: DeviceMeshManager
    private lateinit var meshCoordinatorBacking: MeshCoordinator
    private lateinit var meshSyncEngineBacking: MeshSyncEngine
    private lateinit var channelRegistryStoreBacking: ChannelRegistryStore
    private lateinit var audioRecordingServiceBacking: AudioRecordingService
    private lateinit var meshQrScanServiceBacking: MeshQrScanService
    private lateinit var conversationPdfExporterBacking: ConversationPdfExporter
    private lateinit var knowledgeBaseStoreBacking: KnowledgeBaseStore
    private lateinit var scheduledTaskServiceBacking: ScheduledTaskService
    private lateinit var serverSttGatewayBacking: ServerSttGateway
    private lateinit var proactiveToolManagerBacking: ProactiveToolManager
    private lateinit var scriptedToolStoreBacking: ScriptedToolStore
    private lateinit var toolSecretStoreBacking: ToolSecretStore
    private lateinit var memoryStoreBacking: MemoryStore
    private lateinit var memoryManagerBacking: MemoryManager
    private lateinit var todoStoreBacking: TodoStore
    private lateinit var workflowStoreBacking: JsonFileWorkflowStore
    private lateinit var workflowRunnerBacking: WorkflowRunner
    private lateinit var uploadedFilesStoreBacking: UploadedFilesStore
    private lateinit var toolExecutorBacking: AndroidToolExecutor
    private lateinit var repositoryBacking: ConversationRepository
    private lateinit var runtimeBacking: AgentRuntimeContract
    private lateinit var agentRegistryBacking: AgentRegistry
    private lateinit var subagentRegistryBacking: SubagentRegistry
    private lateinit var approvalManagerBacking: ApprovalManager
    private lateinit var sessionMessengerBacking: SessionMessenger
    private lateinit var intentRouterBacking: IntentRouter
    private lateinit var directiveParserBacking: DirectiveParser
    private lateinit var thinkingLevelManagerBacking: ThinkingLevelManager
    private lateinit var hookRunnerBacking: HookRunner
    private lateinit var planUsageTrackerBacking: PlanUsageTracker
    private lateinit var chatWatchdogBacking: ChatWatchdog
    private lateinit var evolutionEngineBacking: EvolutionEngine
    private lateinit var conversationSummarizerBacking: ConversationSummarizer
    private lateinit var proactiveExecutionQueueBacking: ProactiveExecutionQueue
    private lateinit var heartbeatManagerBacking: HeartbeatManager
    private var clipboardServiceBacking: ClipboardService = InMemoryClipboardService()
    private var shareServiceBacking: ShareService = NoOpShareService()
    private var cameraCaptureServiceBacking: CameraCaptureService = NoOpCameraCaptureService()
    private var documentImportServiceBacking: ComposerDocumentImportService = NoOpComposerDocumentImportService()
    private var knowledgeBaseImportServiceBacking: KnowledgeBaseImportService = NoOpKnowledgeBaseImportService()
    private var sharedContentImportServiceBacking: SharedContentImportService = NoOpSharedContentImportService()
    private val environmentScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Sets up every shared service once per process. The unlocked read of the volatile flag lets
     * calls after the first return without taking the lock. The second check inside the lock stops
     * two threads that both saw false from building the graph twice. A null appContext makes most
     * device services fall back to no-op versions.
     */
    fun initialize(baseDir: File, appContext: Context? = null) {
        if (initialized) {
            return
        }
        synchronized(this) {
            if (!initialized) {
                // Keeps the application context rather than the passed one, so a short-lived
                // context is not held by this singleton.
                applicationContextBacking = appContext?.applicationContext
                rootDirectoryBacking = baseDir
                // Settings are created first because almost every later service reads them through
                // snapshot() lambdas.
                settingsStoreBacking = JsonFileAppSettingsStore(File(baseDir, "settings/app-settings.json"))
                providerFactoryBacking = AndroidProviderFactory(settingsStoreBacking)
                authSessionManagerBacking = DefaultAuthSessionManager(
                    settingsStore = settingsStoreBacking,
                    api = OkHttpAuthSessionApi(
                        baseUrlProvider = {
                            resolveAuthBaseUrl(settingsStoreBacking.snapshot().customServerUrl)
                        },
                    ),
                )
                // Billing needs a real context for its client gateway. Without one, the no-op
                // manager is used.
                billingManagerBacking = if (appContext != null) {
                    PlayBillingManager(
                        gateway = BillingClientGateway(appContext),
                        authSessionManager = authSessionManagerBacking,
                    )
                } else {
                    NoOpBillingManager()
                }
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
                wakeWordManagerBacking = WakeWordManager(
                    settingsStore = settingsStoreBacking,
                    speechClient = if (appContext != null) {
                        AndroidWakeWordSpeechClient(appContext)
                    } else {
                        NoOpWakeWordSpeechClient()
                    },
                )
                // The catalog is created before the scripted tools are registered into it further
                // down, and before the executor that takes it.
                toolCatalogBacking = ToolCatalog.default()
                extensionsStoreBacking = JsonFileExtensionsStore(File(baseDir, "data/extensions.json"))
                skillCatalogBacking = SkillCatalog(
                    extensionsStore = extensionsStoreBacking,
                    rootDir = baseDir,
                )
                // Seeds default skills only if they are needed, so repeated launches do not
                // duplicate entries.
                skillCatalogBacking.seedDefaultsIfNeeded()
                channelRegistryStoreBacking = JsonFileChannelRegistryStore(File(baseDir, "data/channels.json"))

                mcpCredentialStoreBacking = JsonFileMcpCredentialStore(
                    file = File(baseDir, "data/mcp-secrets.json"),
                )
                // Credentials are fetched by server name when a server needs them, not copied at
                // construction, so secrets stored later are still seen.
                mcpManagerBacking = AndroidMcpManager(
                    extensionsStore = extensionsStoreBacking,
                    getCredentialValues = { serverName ->
                        mcpCredentialStoreBacking.getSecrets(serverName)
                    },
                )

                val pluginManager = AndroidPluginManager(
                    pluginDir = baseDir,
                    extensionsStore = extensionsStoreBacking,
                    getSecrets = { pluginName -> emptyMap() },
                )
                scriptedToolStoreBacking = JsonFileScriptedToolStore(File(baseDir, "data/scripted-tools"))

                // The tool lambdas refer to toolExecutorBacking, which is assigned further down.
                // They must not be called before that assignment, or the lateinit read throws.
                meshGatewayBacking = DeviceMeshManager(
                    store = JsonFileMeshStore(File(baseDir, "data/mesh.json")),
                    resolveBaseUrl = {
                        resolveBaseUrl(
                            regionOverride = settingsStoreBacking.snapshot().selectedRegion,
                            customBaseUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    resolveToken = { settingsStoreBacking.snapshot().authToken },
                    localTools = { toolExecutorBacking.definitions },
                    handleTool = { name, args -> toolExecutorBacking.handle(name, args) },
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

                // The agent registry is read through a lambda because agentRegistryBacking is only
                // assigned near the end of this block.
                val systemPromptBuilder = SystemPromptBuilder(
                    extensionsStore = extensionsStoreBacking,
                    meshGateway = meshGatewayBacking,
                    getAgentRegistry = { agentRegistryBacking },
                    getTelegramRelaySettings = { settingsStoreBacking.snapshot().telegramRelaySettings },
                )
                // The workspace root is shared by the uploads store, the file manager and the zip
                // tool, so they all resolve paths under the same directory.
                val workspaceRoot = File(baseDir, "workspace")
                val uploadsDir = File(workspaceRoot, "uploads")
                uploadedFilesStoreBacking = UploadedFilesStore(uploadsDir = uploadsDir)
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
                // Replaces the field defaults with the context-aware services, so callers outside
                // this block see the same instances the tools use.
                clipboardServiceBacking = clipboardService
                shareServiceBacking = shareService
                val audioRecordingService = if (appContext != null) {
                    AndroidAudioRecordingService(appContext, MicrophonePermissionCoordinator)
                } else {
                    NoOpAudioRecordingService()
                }
                val cameraCaptureService = if (appContext != null) {
                    AndroidCameraCaptureService(CameraCaptureCoordinator)
                } else {
                    NoOpCameraCaptureService()
                }
                val meshQrScanService = if (appContext != null) {
                    // The QR scanner reuses the same camera service instance that the camera tools
                    // receive.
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
                // A single PDF service is built only when there is a context. It is shared by the
                // exporter and the knowledge-base importer.
                val pdfService = appContext?.let(::AndroidPdfService)
                val conversationPdfExporter = appContext?.let {
                    ConversationPdfExporter(
                        pdfService = pdfService ?: AndroidPdfService(it),
                        rootDir = File(baseDir, "exports/conversations"),
                    )
                }
                // Wraps the JSON store so that each import and delete also invokes the two
                // handlers.
                knowledgeBaseStoreBacking = TrackingKnowledgeBaseStore(
                    delegate = JsonFileKnowledgeBaseStore(File(baseDir, "data/knowledge-base.json")),
                    onDocumentImported = ::handleKnowledgeDocumentImported,
                    onDocumentDeleted = ::handleKnowledgeDocumentDeleted,
                )
                // Knowledge-base import needs both a context and a PDF service. If either is
                // missing, the no-op importer is used.
                val knowledgeBaseImportService = if (appContext != null && pdfService != null) {
                    AndroidKnowledgeBaseImportService(
                        coordinator = KnowledgeBaseImportCoordinator,
                        store = knowledgeBaseStoreBacking,
                        pdfService = pdfService,
                        importsDir = File(baseDir, "imports/knowledge-base"),
                    )
                } else {
                    NoOpKnowledgeBaseImportService()
                }
                val serverSttGateway = OkHttpServerSttGateway(
                    resolveBaseUrl = {
                        resolveBaseUrl(
                            regionOverride = settingsStoreBacking.snapshot().selectedRegion,
                            customBaseUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    resolveToken = { settingsStoreBacking.snapshot().authToken },
                )
                audioRecordingServiceBacking = audioRecordingService
                cameraCaptureServiceBacking = cameraCaptureService
                meshQrScanServiceBacking = meshQrScanService
                documentImportServiceBacking = documentImportService
                knowledgeBaseImportServiceBacking = knowledgeBaseImportService
                sharedContentImportServiceBacking = sharedContentImportService
                // Initialization fails here when there is no context. Because initialized is still
                // false, a later call will retry.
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
                    resolveBaseUrl = {
                        resolveBaseUrl(
                            regionOverride = settingsStoreBacking.snapshot().selectedRegion,
                            customBaseUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    resolveToken = { settingsStoreBacking.snapshot().authToken },
                )
                val mediaGateway = OkHttpMediaGateway(
                    resolveBaseUrl = {
                        resolveBaseUrl(
                            regionOverride = settingsStoreBacking.snapshot().selectedRegion,
                            customBaseUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    resolveToken = { settingsStoreBacking.snapshot().authToken },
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
                    AndroidMusicPlaybackService(
                        appContext = appContext,
                        libraryRoots = listOf(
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
                toolSecretStoreBacking = JsonFileToolSecretStore(File(baseDir, "data/tool-secrets.json"))
                val channelDispatchService = OkHttpChannelDispatchService()
                // The display, network and battery values are read once at startup and baked into
                // the scripted tool device info. They do not update afterwards.
                val deviceDisplaySnapshot = applicationContextBacking?.let { ctx ->
                    AndroidDeviceDisplayInfoProvider(ctx).snapshot()
                }
                val deviceNetworkSnapshot = applicationContextBacking?.let { ctx ->
                    AndroidDeviceNetworkInfoProvider(ctx).snapshot()
                }
                val deviceBatterySnapshot = applicationContextBacking?.let { ctx ->
                    readBatterySnapshot(ctx)
                }
                val scriptedToolRuntime = RhinoScriptedToolRuntime(
                    rootDir = File(baseDir, "scripted-tools-runtime"),
                    getConversations = { repositoryBacking },
                    getSecrets = { toolName -> toolSecretStoreBacking.getSecrets(toolName) },
                    deviceInfo = ScriptedToolDeviceInfo(
                        locale = Locale.getDefault().toLanguageTag(),
                        timezone = ZoneId.systemDefault().id,
                        appVersion = "1.2.5",
                        manufacturer = Build.MANUFACTURER ?: "",
                        deviceModel = Build.MODEL ?: "",
                        osVersion = Build.VERSION.RELEASE ?: "",
                        platform = "Android",
                        systemVersion = Build.VERSION.RELEASE ?: "",
                        batteryLevel = deviceBatterySnapshot?.first?.toDouble() ?: -1.0,
                        batteryCharging = deviceBatterySnapshot?.second ?: false,
                        netTransport = deviceNetworkSnapshot?.transport?.lowercase()?.takeIf { it.isNotEmpty() }?.let {
                            if (it == "offline") "none" else deviceNetworkSnapshot!!.transport
                        } ?: "unknown",
                        screenWidth = deviceDisplaySnapshot?.widthPixels ?: 0,
                        screenHeight = deviceDisplaySnapshot?.heightPixels ?: 0,
                        clipboardContent = clipboardService.read().text,
                    ),
                    deviceController = ScriptedToolDeviceController(
                        readClipboard = { clipboardService.read().text },
                        writeClipboard = { text -> runCatching { clipboardService.write(text) }.isSuccess },
                        openShareSheet = { text -> shareService.shareText(text) },
                        openUrl = { url -> urlOpener.open(url) },
                        triggerHaptic = { command -> hapticsService.perform(command) },
                    ),
                )
                // The repository and runtime are passed as lambdas because both are assigned later
                // in this block.
                proactiveToolManagerBacking = ProactiveToolManager(
                    stateStore = JsonFileProactiveToolStateStore(File(baseDir, "data/proactive-tools.json")),
                    scriptedToolStore = scriptedToolStoreBacking,
                    getConversations = { repositoryBacking },
                    getRuntime = { runtimeBacking },
                    notificationService = notificationService,
                    checkRunner = ProactiveToolManager.defaultCheckRunner(scriptedToolRuntime),
                    scope = environmentScope,
                )
                memoryStoreBacking = JsonFileMemoryStore(File(baseDir, "data/memory.json"))
                memoryManagerBacking = MemoryManager(memoryStoreBacking)

                // Register existing scripted tools in the catalog
                for (scriptedTool in scriptedToolStoreBacking.listTools()) {
                    toolCatalogBacking.register(ToolCatalogEntry(
                        name = scriptedTool.name,
                        description = scriptedTool.description,
                        category = ToolCategory.CUSTOM,
                        parameterNames = scriptedTool.parameterNames.toSet(),
                        false,
                    ))
                    if (scriptedTool.isEnabled) {
                        toolCatalogBacking.activate(scriptedTool.name)
                    }
                }
                val telegramBotService = OkHttpTelegramBotService()
                val channelAutoReplyDispatcher = ChannelAutoReplyDispatcher(
                    registryStore = channelRegistryStoreBacking,
                    resolveBaseUrl = {
                        resolveBaseUrl(
                            regionOverride = settingsStoreBacking.snapshot().selectedRegion,
                            customBaseUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    authToken = {
                        settingsStoreBacking.snapshot().authToken
                    },
                    dispatchService = channelDispatchService,
                    getTelegramRelaySettings = { settingsStoreBacking.snapshot().telegramRelaySettings },
                )

                workflowStoreBacking = JsonFileWorkflowStore(File(baseDir, "data/workflows.json"))
                // The LLM service and system prompt are resolved on each run, so changes to
                // provider or agent settings apply to the next workflow.
                workflowRunnerBacking = WorkflowEngine(
                    getTools = { toolExecutorBacking },
                    getLlmService = { createResolvedLlmService() },
                    getSystemPrompt = { systemPromptBuilder.build(settingsStoreBacking.snapshot().agentConfig) },
                    notificationService = notificationService,
                    scriptedToolRuntime = scriptedToolRuntime,
                )
                // Everything the tool list needs must already exist at this point, apart from the
                // repository and runtime, which are reached only through lambdas.
                toolExecutorBacking = AndroidToolExecutor.withBuiltIns(
                    toolCatalog = toolCatalogBacking,
                    additionalTools = listOf(
                        MemoryTool(memoryStore = memoryStoreBacking),
                        KnowledgeBaseTool(knowledgeBaseStore = knowledgeBaseStoreBacking),
                        WebSearchTool(),
                        DeepResearchTool(),
                        DateTimeTool(),
                        CalculatorTool(),
                        TodoTool(
                            store = JsonFileTodoStore(File(baseDir, "data/todos.json")).also { todoStoreBacking = it },
                        ),
                        com.garlalin.agent.android.tools.TaskTool(
                            store = JsonFileTaskStore(File(baseDir, "data/tasks.json")),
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
                            extensionsStore = extensionsStoreBacking,
                            getRepository = { repositoryBacking },
                            mcpManager = mcpManagerBacking,
                            pluginManager = pluginManager,
                        ),
                        CreateToolTool(
                            scriptedToolStore = scriptedToolStoreBacking,
                            scriptedToolRuntime = scriptedToolRuntime,
                            toolCatalog = toolCatalogBacking,
                            toolSecretStore = toolSecretStoreBacking,
                            proactiveToolManager = proactiveToolManagerBacking,
                        ),
                        RenderUiTool(),
                        RemoteCliTool(
                            settingsStore = settingsStoreBacking,
                            meshGateway = meshGatewayBacking,
                        ),
                        MeshTransferTool(
                            meshGateway = meshGatewayBacking,
                            getRepository = { repositoryBacking },
                        ),
                        TextTransformTool(),
                        PasswordGeneratorTool(),
                        WebFetchTool(),
                        WebAutomateTool(webAutomationService = webAutomationService),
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
                            rootDir = File(baseDir, "Documents"),
                            sharedDir = File(baseDir, "SharedDocuments"),
                        ),
                        PhoneCallTool(intentLauncher = intentLauncher),
                        EmailTool(intentLauncher = intentLauncher),
                        MessagingTool(
                            intentLauncher = intentLauncher,
                            telegramBotService = telegramBotService,
                            settingsStore = settingsStoreBacking,
                            registryStore = channelRegistryStoreBacking,
                        ),
                        ReadChannelMessagesTool(
                            settingsStore = settingsStoreBacking,
                            inboxDir = File(baseDir, "Channels"),
                            registryStore = channelRegistryStoreBacking,
                        ),
                        com.garlalin.agent.android.tools.AppLauncherTool(
                            appLauncherService = appLauncherService,
                        ),
                        com.garlalin.agent.android.tools.ShareTool(
                            shareService = shareService,
                        ),
                        com.garlalin.agent.android.tools.HapticsTool(
                            hapticsService = hapticsService,
                        ),
                        AudioRecordTool(
                            audioRecordingService = audioRecordingService,
                            serverSttGateway = serverSttGateway,
                        ),
                        BarcodeTool(
                            barcodeService = AndroidBarcodeService(),
                            outputStore = FileBarcodeOutputStore(File(baseDir, "Barcodes")),
                            uploadRoots = listOf(File(baseDir, "Barcodes"), File(baseDir, "GeneratedMedia"), File(baseDir, "workspace"), baseDir),
                        ),
                        CameraTool(
                            cameraCaptureService = cameraCaptureService,
                        ),
                        CameraStreamTool(
                            cameraCaptureService = cameraCaptureService,
                            streamSessionService = InMemoryCameraStreamSessionService(),
                        ),
                        com.garlalin.agent.android.tools.MusicTool(
                            musicPlaybackService = musicPlaybackService,
                        ),
                        FocusModeTool(
                            store = JsonFileFocusModeStore(File(baseDir, "data/focus-mode.json")),
                        ),
                        TtsTool(
                            localTtsService = localTtsService,
                            serverTtsGateway = serverTtsGateway,
                            audioStore = serverAudioStore,
                            playbackService = shareService,
                            audioRoots = listOf(File(baseDir, "Recordings"), File(baseDir, "workspace/Recordings")),
                        ),
                        MediaTool(
                            mediaGateway = mediaGateway,
                            outputStore = FileMediaOutputStore(File(baseDir, "GeneratedMedia")),
                            uploadRoots = listOf(File(baseDir, "GeneratedMedia"), File(baseDir, "workspace"), File(baseDir, "workspace/Recordings"), File(baseDir, "Recordings"), baseDir),
                        ),
                        NotificationTool(notificationService = notificationService),
                        ScheduleTaskTool(scheduledTaskService = scheduledTaskServiceBacking),
                        SessionsSpawnTool(getRepository = { repositoryBacking }, getRuntime = { runtimeBacking }),
                        SessionsListTool(getRepository = { repositoryBacking }, getRuntime = { runtimeBacking }),
                        SessionsHistoryTool(getRepository = { repositoryBacking }),
                        SessionsSendTool(getRepository = { repositoryBacking }, getRuntime = { runtimeBacking }),
                        StoreSearchTool(
                            settingsStore = settingsStoreBacking,
                            toolCatalog = toolCatalogBacking,
                            extensionsStore = extensionsStoreBacking,
                            scriptedToolStore = scriptedToolStoreBacking,
                            mcpManager = mcpManagerBacking,
                        ),
                        WorkflowTool(
                            workflowStore = workflowStoreBacking,
                            workflowRunner = workflowRunnerBacking,
                        ),
                        com.garlalin.agent.android.tools.PdfTool(
                            pdfService = AndroidPdfService(
                                appContext ?: throw IllegalStateException("PdfTool requires Android application context"),
                            ),
                            defaultOutputDir = File(baseDir, "Documents"),
                            allowedSourceRoots = listOf(File(baseDir, "Documents"), File(baseDir, "workspace"), baseDir),
                        ),
                        FileManagerTool(rootDir = workspaceRoot),
                        ZipTool(rootDir = workspaceRoot),
                        com.garlalin.agent.android.tools.ShortcutsTool(
                            shortcutService = shortcutService,
                        ),
                        SpectrionHelpTool(),
                        SessionStatusTool(
                            settingsStore = settingsStoreBacking,
                            getConversationCount = { repositoryBacking.snapshotConversations().size },
                            getAvailableTools = { toolExecutorBacking.definitions.map { it.name } },
                            getRunStates = { runtimeBacking.runStates.value },
                        ),
                    ),
                    extraToolsProvider = {
                        pluginManager.loadedPlugins.toList()
                            .filter { it.value.enabled }
                            .flatMap { (name, _) ->
                                pluginManager.getToolDefinitions(name)
                                    .mapNotNull { def ->
                                        val toolName = def["name"] as? String ?: return@mapNotNull null
                                        // A plugin tool definition without a string name is
                                        // dropped. A missing description becomes empty, and
                                        // non-map parameters become an empty schema.
                                        val toolDesc = def["description"] as? String ?: ""
                                        @Suppress("UNCHECKED_CAST")
                                        val toolParams = def["parameters"] as? Map<String, String> ?: emptyMap<String, String>()
                                        PluginTool(
                                            pluginName = name,
                                            toolName = toolName,
                                            description = toolDesc,
                                            parameterSchema = toolParams,
                                            executor = pluginManager,
                                        )
                                    }
                            }
                    },
                )

                // The SQLite database is created alongside the legacy JSON file. The default
                // conversation list provides a single welcome chat.
                repositoryBacking = SQLiteConversationRepository(
                    databaseFile = File(baseDir, "data/conversations.db"),
                    legacyJsonFile = File(baseDir, "data/conversations.json"),
                    defaultConversations = listOf(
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

                // executionLaneManagerBacking is assigned later in this block, so on this path
                // isInitialized is false and the runtime receives null.
                runtimeBacking = DefaultAgentRuntime(
                    repository = repositoryBacking,
                    agentServiceFactory = AgentServiceFactory { conversationId, userMessage, onEvent ->
                        val conversation = repositoryBacking.getConversation(conversationId)
                        // A new AgentService is built for each turn, so settings, model override
                        // and prompt reflect the conversation's current state.
                        AgentService(
                            llmService = createResolvedLlmService(),
                            toolExecutor = toolExecutorBacking,
                            agentConfig = settingsStoreBacking.snapshot().agentConfig.let { config ->
                                config.copy(
                                    maxToolIterations = config.maxToolIterations.coerceAtLeast(4),
                                )
                            },
                            systemPrompt = systemPromptBuilder.build(
                                agentConfig = settingsStoreBacking.snapshot().agentConfig,
                                conversation = conversation,
                                currentUserTurnText = userMessage,
                            ),
                            modelOverride = conversation?.modelOverride,
                            onProgress = onEvent,
                            stripBlockTags = { text -> BlockTagStripper.stripAll(text) },
                            truncateOversizedToolResults = { messages ->
                                ToolResultTruncator.truncateOversized(
                                    messages = messages,
                                    maxContextTokens = createResolvedLlmService().maxContextTokens,
                                )
                            },
                            pendingTodoCount = { conversationId ->
                                runCatching { todoStoreBacking.pendingCount(conversationId) }.getOrDefault(0)
                            },
                            clearTodos = { conversationId ->
                                runCatching { todoStoreBacking.clear(conversationId) }
                                Unit
                            },
                            todoStateSummary = { conversationId ->
                                runCatching { todoStoreBacking.formattedList(conversationId) }.getOrDefault("Items pending")
                            },
                        )
                    },
                    onTurnComplete = { conversation, assistantText ->
                        channelAutoReplyDispatcher.dispatch(
                            conversationTitle = conversation.title,
                            assistantText = assistantText,
                            sourceChannel = conversation.sourceChannel,
                        )
                    },
                    stripStreamingBlockTags = { text -> BlockTagStripper.stripForStreaming(text) },
                    executionLaneManager = if (::executionLaneManagerBacking.isInitialized) executionLaneManagerBacking else null,
                )
                val channelInboxSyncService = ChannelInboxSyncService(
                    settingsStore = settingsStoreBacking,
                    registryStore = channelRegistryStoreBacking,
                    repository = repositoryBacking,
                    runtime = runtimeBacking,
                    { settingsStoreBacking.snapshot().authToken },
                    OkHttpChannelInboxService(),
                )

                // Start MCP servers asynchronously
                environmentScope.launch {
                    // Started in the background so that slow MCP servers do not block
                    // initialization.
                    mcpManagerBacking.startAllServers()
                }
                // Start proactive tools loop
                environmentScope.launch {
                    proactiveToolManagerBacking.start()
                }
                // Start mesh sync observation
                environmentScope.launch { meshSyncEngineBacking.startObserving() }
                // Dispatch onLoad lifecycle to loaded plugins, then run plugin health checks
                environmentScope.launch {
                    pluginManager.dispatchLifecycle(
                        hookName = "onLoad",
                        hookArgs = listOf(
                            "platform" to "android",
                            "bundleId" to (applicationContextBacking?.packageName ?: ""),
                            "appVersion" to "1.2.5",
                            "buildNumber" to 10205,
                        ),
                    )
                    // Health checks run 5 seconds after the onLoad hooks are dispatched, giving
                    // plugins time to settle.
                    kotlinx.coroutines.delay(5000)
                    val platform = "android"
                    pluginManager.runHealthCheck(platform)
                }
                // Register geofence triggers for the stored geofences
                environmentScope.launch {
                    // Geofence registration failures are ignored, so a missing permission does not
                    // cancel the scope. The SupervisorJob already isolates failing children.
                    runCatching { geofenceMonitorService.refreshMonitoring(geofenceStore.all()) }
                }
                // Initial mesh sync after health check
                environmentScope.launch {
                    // Waits 2 seconds, then syncs only if the mesh gateway reports healthy and
                    // auto-sync is enabled.
                    kotlinx.coroutines.delay(2000)
                    if (meshGatewayBacking.refreshHealth() && meshGatewayBacking.settingsSnapshot().autoSync) {
                        meshSyncEngineBacking.performSync()
                    }
                }
                environmentScope.launch { channelInboxSyncService.queueFromChannels() }
                // Initialize multi-agent runtime subsystems
                val agentRegPrefs: SharedPreferences? = appContext.getSharedPreferences("runtime_infra", Context.MODE_PRIVATE)
                // The multi-agent subsystems share the "runtime_infra" preferences, falling back
                // to the default preferences.
                executionLaneManagerBacking = ExecutionLaneManager()
                agentRegistryBacking = AgentRegistry(agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext))
                subagentRegistryBacking = SubagentRegistry(agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext))
                sessionMessengerBacking = SessionMessenger()
                intentRouterBacking = IntentRouter(
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    getAgentRegistry = { agentRegistryBacking },
                )
                directiveParserBacking = DirectiveParser()
                thinkingLevelManagerBacking = ThinkingLevelManager()
                hookRunnerBacking = HookRunner()
                // The built-in hook only tags the message metadata with linkUnderstanding=enabled
                // and always lets processing continue.
                hookRunnerBacking.registerCustomHook(
                    definition = HookDefinition(
                        id = "builtin-link-understanding",
                        name = "Link Understanding",
                        event = HookEvent.MESSAGE_RECEIVED,
                        priority = 20,
                        source = HookSource.BUILTIN,
                    ),
                    handler = { ctx ->
                        HookResult(
                            shouldContinue = true,
                            modifiedContext = ctx.copy(
                                metadata = ctx.metadata + ("linkUnderstanding" to "enabled"),
                            ),
                        )
                    },
                )

                val approvalPrefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext)
                approvalManagerBacking = ApprovalManager(approvalPrefs)

                planUsageTrackerBacking = PlanUsageTracker(
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    getBaseUrl = {
                        resolveAuthBaseUrl(settingsStoreBacking.snapshot().customServerUrl)
                    },
                    getAuthToken = {
                        settingsStoreBacking.snapshot().authToken
                    },
                )

                chatWatchdogBacking = ChatWatchdog(
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    getBaseUrl = {
                        resolveBaseUrl(
                            regionOverride = settingsStoreBacking.snapshot().selectedRegion,
                            customBaseUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    getAuthToken = { settingsStoreBacking.snapshot().authToken },
                )
                // The watchdog holds the runtime weakly, so it does not keep the runtime alive.
                chatWatchdogBacking.setRuntime(WeakReference(runtimeBacking))

                evolutionEngineBacking = EvolutionEngine(
                    rootDir = File(baseDir, "evolution"),
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    getBaseUrl = {
                        resolveBaseUrl(
                            regionOverride = settingsStoreBacking.snapshot().selectedRegion,
                            customBaseUrl = settingsStoreBacking.snapshot().customServerUrl,
                        )
                    },
                    getAuthToken = { settingsStoreBacking.snapshot().authToken },
                    getSubscriptionPlan = { settingsStoreBacking.snapshot().subscription.plan ?: "free" },
                    getConversations = { repositoryBacking.snapshotConversations() },
                    getLlmService = {
                        runCatching { AndroidProviderFactory(settingsStoreBacking).createActiveProvider() }.getOrNull()
                    },
                    getAgentConfig = { settingsStoreBacking.snapshot().agentConfig },
                    saveAgentConfig = { config ->
                        settingsStoreBacking.update { snapshot ->
                            snapshot.copy(agentConfig = config)
                        }
                    },
                )

                meshCoordinatorBacking = MeshCoordinator(
                    { meshGatewayBacking.runtimeSnapshot() },
                    {
                        val screenSize = appContext?.resources?.configuration?.screenLayout?.and(Configuration.SCREENLAYOUT_SIZE_MASK)
                        if (screenSize != null && screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) MeshDeviceType.IPAD else MeshDeviceType.IPHONE
                    },
                )
                meshSyncEngineBacking = MeshSyncEngine(
                    gateway = meshGatewayBacking,
                    getConversations = { repositoryBacking },
                    getMemory = { memoryStoreBacking },
                    getSkills = { scriptedToolStoreBacking },
                    getExtensions = { extensionsStoreBacking },
                )
                // Remote deltas are decoded with unknown keys ignored. Malformed JSON or handler
                // errors are caught and dropped.
                meshGatewayBacking.setSyncDeltaHandler { deltasJson ->
                    runCatching {
                        val deltas = Json { ignoreUnknownKeys = true }.decodeFromString<List<SyncDelta>>(deltasJson)
                        meshSyncEngineBacking.handleRemoteDeltas(deltas)
                    }
                }

                conversationSummarizerBacking = ConversationSummarizer(
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    getMemoryStore = { memoryStoreBacking },
                    getLlmService = { runCatching { createResolvedLlmService() }.getOrNull() },
                )

                proactiveExecutionQueueBacking = ProactiveExecutionQueue()
                heartbeatManagerBacking = HeartbeatManager(
                    prefs = agentRegPrefs ?: PreferenceManager.getDefaultSharedPreferences(appContext),
                    getConfig = { settingsStoreBacking.snapshot().agentConfig },
                )
                // The heartbeat starts only if it is enabled in settings at the time of
                // initialization.
                if (settingsStoreBacking.snapshot().agentConfig.enableHeartbeat) {
                    heartbeatManagerBacking.start()
                }

                // Set last, inside the lock, so other threads see true only after every field has
                // been assigned.
                initialized = true
            }
        }

    }
}
