package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.camera.CameraCaptureService
import com.garlalin.agent.android.camera.NoOpCameraCaptureService
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.document.ComposerDocumentImportService
import com.garlalin.agent.android.document.NoOpComposerDocumentImportService
import com.garlalin.agent.android.mcp.AndroidMcpManager
import com.garlalin.agent.android.mesh.DeviceMeshManager
import com.garlalin.agent.android.mesh.MeshPairingInitResult
import com.garlalin.agent.android.mesh.MeshQrScanService
import com.garlalin.agent.android.mesh.MeshRuntimeSnapshot
import com.garlalin.agent.android.state.AndroidMcpServerConfig
import com.garlalin.agent.android.state.AndroidSkillDefinition
import com.garlalin.agent.android.state.ExtensionsStore
import com.garlalin.agent.android.state.McpCredentialStore
import com.garlalin.agent.android.state.ScriptedToolStore
import java.net.URISyntaxException

object AppEnvironment {
    private lateinit var extensionsStoreBacking: ExtensionsStore
    private lateinit var mcpCredentialStoreBacking: McpCredentialStore
    private lateinit var mcpManagerBacking: AndroidMcpManager
    private lateinit var scriptedToolStoreBacking: ScriptedToolStore
    private lateinit var meshGatewayBacking: DeviceMeshManager
    private lateinit var meshQrScanServiceBacking: MeshQrScanService

    /**
     * Camera and document import start as no-op services, so these two never hit an uninitialized
     * lateinit the way the other backings would.
     */
    private var cameraCaptureServiceBacking: CameraCaptureService = NoOpCameraCaptureService()
    private var documentImportServiceBacking: ComposerDocumentImportService = NoOpComposerDocumentImportService()

    suspend fun connectMarketplaceMcpServer(
        name: String,
        url: String
    ): Int {
        // Every entry point calls ensureInitialized first, because the lateinit backings throw if
        // read before they are assigned.
        ensureInitialized()
        // The result is the size of the list returned for the connected server, and the connection
        // is always persisted.
        return mcpManagerBacking.connectServer(
            name = name,
            url = url,
            persist = true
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
        mcpCredentialStoreBacking.saveSecrets(name, secrets)
    }

    fun disconnectMarketplaceMcpServer(name: String): Boolean {
        ensureInitialized()
        // Stored secrets are removed only when the manager reports a disconnect, so a failed or
        // unknown disconnect keeps the credentials for a later retry.
        return mcpManagerBacking.disconnectServer(name).also { disconnected ->
            if (disconnected) {
                mcpCredentialStoreBacking.deleteSecrets(name)
            }
        }
    }

    fun installedMarketplaceNames(): Set<String> {
        ensureInitialized()
        // Skills, scripted tools and MCP servers share one name set, so a name used by two kinds
        // appears only once.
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
        // A null from the toggle means no skill with that name was changed, reported as false.
        return extensionsStoreBacking.toggleSkill(name, enabled) != null
    }

    fun meshSnapshot(): MeshRuntimeSnapshot {
        ensureInitialized()
        return meshGatewayBacking.snapshot()
    }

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
        // Surrounding whitespace from a pasted or scanned link is trimmed before parsing; a
        // malformed URL surfaces as URISyntaxException.
        meshGatewayBacking.completePairing(pairingUrl.trim())
    }

    suspend fun scanMeshPairingQr(useCamera: Boolean): String {
        ensureInitialized()
        return meshQrScanServiceBacking.scan(useCamera = useCamera)
    }

    suspend fun unpairMesh() {
        ensureInitialized()
        meshGatewayBacking.unpair()
    }

    suspend fun captureComposerImage(useCamera: Boolean): Result<MessageContentBlock.ImagePath> {
        ensureInitialized()
        // Cancellation and any thrown failure are both returned as a failed Result rather than
        // thrown, so callers handle one path; a null capture becomes an error whose message says
        // which source was cancelled.
        return runCatching {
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
            // A null result and an empty list are both treated as cancellation, so a successful
            // Result always holds at least one block.
            documentImportServiceBacking.importDocuments()
                ?.takeIf { it.isNotEmpty() }
                ?: error("File selection was cancelled.")
        }
    }

}
