/*
 * Keeps a device's conversations, messages and other agent state in step with paired mesh peers by
 * turning local edits into JSON deltas and applying deltas that arrive from a peer. Callers invoke
 * a track method after each local mutation. It stamps a delta from the shared hybrid clock,
 * appends it to a locked pending list and restarts a debounce job that later sends the whole list
 * to the gateway as one payload. Incoming batches go through handleRemoteDeltas, which applies one
 * batch at a time under a mutex and raises isApplyingRemote so that repository writes made while
 * applying are not sent back out. The clock, pending list and send job are shared by both
 * directions and by every coroutine on the given scope.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.mesh.MeshGateway
import com.garlalin.agent.android.state.ExtensionsStore
import com.garlalin.agent.android.state.MemoryStore
import com.garlalin.agent.android.state.ScriptedToolDefinition
import com.garlalin.agent.android.state.ScriptedToolStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Replicates local state changes to paired mesh peers as sync deltas.
 * - track*() methods record every state mutation as a delta with an HLC timestamp
 * - Deltas are debounced (200ms) and sent as one batch
 * - isApplyingRemote prevents re-broadcasting deltas received from a peer
 * - hlc: max(local, remote) + 1 when merging a remote timestamp
 * - Incoming message creates are de-duplicated by message ID
 * - Full initial sync available via performInitialSync()
 *
 * Send failures are caught and ignored — never crash.
 */
class MeshSyncEngine(
    private val meshGateway: MeshGateway,
    private val repositoryProvider: () -> ConversationRepository,
    private val memoryStoreProvider: () -> MemoryStore,
    private val scriptedToolStoreProvider: () -> ScriptedToolStore,
    private val extensionsStoreProvider: () -> ExtensionsStore,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Every track method returns without queueing while this is true, so any track call made
     * during a remote apply is dropped; only handleRemoteDeltas sets it, while holding the mutex.
     */
    var isApplyingRemote = false
        private set
    /**
     * Holds the pending debounce timer; each enqueue replaces it, so only the newest one gets to
     * flush.
     */
    private var sendJob: Job? = null
    /**
     * Serialises whole remote batches, so two overlapping calls cannot interleave their applies or
     * clear isApplyingRemote while the other is still running.
     */
    private val remoteApplyMutex = Mutex()
    /**
     * ignoreUnknownKeys lets payloads with extra fields still decode; encodeDefaults writes
     * default-valued fields explicitly.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Starts at wall-clock millis; tick advances it for local deltas and mergeHlc for remote ones.
     */
    private var hlc: Long = System.currentTimeMillis()
    /**
     * Guarded by synchronizing on the list itself in both enqueue and flush, since track calls can
     * come from any thread.
     */
    private val pendingDeltas = mutableListOf<SyncDelta>()
    private val debounceMs = 200L

    /**
     * Read on every call rather than cached, so a pairing change takes effect at the next tracked
     * change.
     */
    private val isPaired: Boolean get() = meshGateway.isPaired()

    /**
     * Takes the larger of the last stamp plus one and the current time, so stamps strictly
     * increase even if the clock steps back: with hlc 1000, now 990 gives 1001 and now 1200 gives
     * 1200.
     */
    private fun tick(): Long { hlc = maxOf(hlc + 1, System.currentTimeMillis()); return hlc }
    /**
     * Moves the local clock past a peer's stamp so that later local deltas order after it: local
     * 1000 and remote 1500 give 1501, while local 1600 and remote 1500 give 1601.
     */
    fun mergeHlc(remote: Long) { hlc = maxOf(hlc, remote) + 1 }

    // ── Conversation: create tracking ──

    fun trackNewConversation(conversation: Conversation) {
        // Same guard as every track method: nothing is queued while a peer's delta is being
        // applied or when no peer is paired.
        if (isApplyingRemote || !isPaired) return
        // A null systemPrompt or folder travels as an empty string, which the receiver turns back
        // into null. isPinned is not sent, so the peer creates the conversation unpinned.
        enqueue(SyncDelta(
            entityType = SyncEntityType.CONVERSATION,
            entityId = conversation.id,
            action = SyncAction.CREATE,
            fields = mapOf(
                "title" to conversation.title,
                "createdAt" to conversation.createdAt.toEpochMilli().toString(),
                "systemPrompt" to (conversation.systemPrompt ?: ""),
                "folder" to (conversation.folder ?: ""),
            ),
            hlc = tick(),
        ))
    }

    fun trackNewMessage(message: Message, conversationId: String) {
        if (isApplyingRemote || !isPaired) return
        // If the blocks fail to serialise, the delta still goes out with an empty JSON array
        // instead of being lost.
        val contentBlocksJson = runCatching {
            json.encodeToString(message.contentBlocks)
        }.getOrDefault("[]")

        enqueue(SyncDelta(
            entityType = SyncEntityType.MESSAGE,
            entityId = message.id,
            action = SyncAction.CREATE,
            fields = buildMap {
                put("conversationId", conversationId)
                put("role", message.role.name)
                put("createdAt", message.createdAt.toEpochMilli().toString())
                put("contentBlocks", contentBlocksJson)
                // Null links are left out of the map, so the receiver reads them back as null.
                message.toolCallId?.let { put("toolCallId", it) }
                message.replyToId?.let { put("replyToId", it) }
            },
            hlc = tick(),
        ))
    }

    // ── Conversation: update tracking ──

    fun trackConversationUpdate(conversation: Conversation, changedFields: List<String>) {
        if (isApplyingRemote || !isPaired) return
        val fields = mutableMapOf<String, String>()
        // Only these four names copy a value and other names are ignored; if none match, an UPDATE
        // with an empty field map is still queued.
        changedFields.forEach { field ->
            when (field) {
                "title" -> fields["title"] = conversation.title
                "isPinned" -> fields["isPinned"] = conversation.isPinned.toString()
                "systemPrompt" -> fields["systemPrompt"] = conversation.systemPrompt ?: ""
                "folder" -> fields["folder"] = conversation.folder ?: ""
            }
        }
        enqueue(SyncDelta(
            entityType = SyncEntityType.CONVERSATION,
            entityId = conversation.id,
            action = SyncAction.UPDATE,
            fields = fields,
            hlc = tick(),
        ))
    }

    // ── Conversation: delete tracking ──

    fun trackConversationDelete(conversationId: String) {
        if (isApplyingRemote || !isPaired) return
        // Carries no fields; the receiver deletes by id alone.
        enqueue(SyncDelta(
            entityType = SyncEntityType.CONVERSATION,
            entityId = conversationId,
            action = SyncAction.DELETE,
            hlc = tick(),
        ))
    }

    fun trackSettingsChange(agentConfigJson: String, disabledTools: List<String>, appLanguage: String?) {
        if (isApplyingRemote || !isPaired) return
        // Settings form one record with the fixed id global, so each change resends every setting.
        // The list is encoded as a JSON string because fields hold only strings.
        enqueue(SyncDelta(
            entityType = SyncEntityType.SETTINGS,
            entityId = "global",
            action = SyncAction.UPDATE,
            fields = mapOf(
                "agentConfig" to agentConfigJson,
                "disabledTools" to json.encodeToString(disabledTools),
                "appLanguage" to (appLanguage ?: ""),
            ),
            hlc = tick(),
        ))
    }

    fun trackScriptedTool(name: String, definitionJson: String, action: SyncAction) {
        if (isApplyingRemote || !isPaired) return
        // DELETE sends only the name as the id; CREATE and UPDATE carry the full definition JSON.
        enqueue(SyncDelta(
            entityType = SyncEntityType.SCRIPTED_TOOL,
            entityId = name,
            action = action,
            fields = if (action == SyncAction.DELETE) null else mapOf("definition" to definitionJson),
            hlc = tick(),
        ))
    }

    fun trackMemoryChange(entries: List<Map<String, String>>) {
        if (isApplyingRemote || !isPaired) return
        // Each entry becomes its own delta keyed by MEM_ plus its fingerprint, and entries without
        // one are skipped. The peer reads only the content and tag keys of the sent map.
        entries.forEach { entry ->
            val id = entry["fingerprint"] ?: return@forEach
            enqueue(SyncDelta(
                entityType = SyncEntityType.MEMORY,
                entityId = "MEM_$id",
                action = SyncAction.UPDATE,
                fields = entry,
                hlc = tick(),
            ))
        }
    }

    fun trackMCPConfig(serversJson: String) {
        if (isApplyingRemote || !isPaired) return
        enqueue(SyncDelta(
            entityType = SyncEntityType.MCP_CONFIG,
            entityId = "mcp_servers",
            action = SyncAction.UPDATE,
            fields = mapOf("servers" to serversJson),
            hlc = tick(),
        ))
    }

    fun trackWorkflow(workflowId: String, definitionJson: String, action: SyncAction) {
        if (isApplyingRemote || !isPaired) return
        enqueue(SyncDelta(
            entityType = SyncEntityType.WORKFLOW,
            entityId = workflowId,
            action = action,
            fields = if (action == SyncAction.DELETE) null else mapOf("definition" to definitionJson),
            hlc = tick(),
        ))
    }

    fun trackScheduledTask(taskId: String, definitionJson: String, action: SyncAction) {
        if (isApplyingRemote || !isPaired) return
        enqueue(SyncDelta(
            entityType = SyncEntityType.SCHEDULED_TASK,
            entityId = taskId,
            action = action,
            fields = if (action == SyncAction.DELETE) null else mapOf("definition" to definitionJson),
            hlc = tick(),
        ))
    }

    /**
     * Text is cut to its first 100,000 characters; name and text are omitted on DELETE.
     */
    fun trackKnowledgeBaseDocument(id: String, name: String, text: String, action: SyncAction) {
        if (isApplyingRemote || !isPaired) return
        enqueue(SyncDelta(
            entityType = SyncEntityType.KNOWLEDGE_BASE,
            entityId = id,
            action = action,
            fields = if (action == SyncAction.DELETE) null else mapOf("name" to name, "text" to text.take(100_000)),
            hlc = tick(),
        ))
    }

    fun trackEvolutionChange(historyJson: String, configJson: String, currentVersion: Int) {
        if (isApplyingRemote || !isPaired) return
        enqueue(SyncDelta(
            entityType = SyncEntityType.EVOLUTION,
            entityId = "evolution",
            action = SyncAction.UPDATE,
            fields = mapOf(
                "history" to historyJson,
                "config" to configJson,
                "currentVersion" to currentVersion.toString(),
            ),
            hlc = tick(),
        ))
    }

    fun handleRemoteDeltas(deltas: List<SyncDelta>) {
        // Returns at once, so callers cannot assume the changes are in the repository when this
        // call ends.
        scope.launch {
            remoteApplyMutex.withLock {
                isApplyingRemote = true
                // The finally block clears the flag even if an apply throws, so local tracking
                // resumes after a failed batch.
                try {
                    for (delta in deltas) {
                        // The clock is merged for every delta, including ignored types, so later
                        // local stamps still order after everything seen.
                        mergeHlc(delta.hlc)
                        // Only conversations, messages, scripted tools and memory are applied locally
                        when (delta.entityType) {
                            SyncEntityType.CONVERSATION -> applyConversationDelta(delta)
                            SyncEntityType.MESSAGE -> applyMessageDelta(delta)
                            SyncEntityType.SETTINGS -> {}
                            SyncEntityType.SCRIPTED_TOOL -> applyScriptedToolDelta(delta)
                            SyncEntityType.MCP_CONFIG -> {}
                            SyncEntityType.MEMORY -> applyMemoryDelta(delta)
                            SyncEntityType.PROACTIVE_TOOL_CONFIG -> {}
                            SyncEntityType.WORKFLOW -> {}
                            SyncEntityType.CHANNEL_CONFIG -> {}
                            SyncEntityType.SCHEDULED_TASK -> {}
                            SyncEntityType.KNOWLEDGE_BASE -> {}
                            SyncEntityType.EVOLUTION -> {}
                        }
                    }
                } finally {
                    isApplyingRemote = false
                }
            }
        }
    }

    /** Send all current conversations and messages as initial sync deltas. */
    fun performInitialSync() {
        // Checked only before launching; each track call inside checks pairing and
        // isApplyingRemote again.
        if (!isPaired) return
        scope.launch {
            val repo = repositoryProvider()
            val conversations = repo.snapshotConversations()
            // Sends each conversation as a CREATE followed by its messages in sortedMessages
            // order. The peer skips conversations and messages it already has, so a repeated
            // initial sync adds no duplicates.
            for (conv in conversations) {
                trackNewConversation(conv)
                for (msg in conv.sortedMessages) {
                    trackNewMessage(msg, conv.id)
                }
            }
            // Flushes at once instead of waiting for the debounce; the timer job started by the
            // last enqueue then finds the list empty unless newer deltas arrived.
            flushPendingDeltas()
        }
    }

    // ── Internal delta batching ──

    private fun enqueue(delta: SyncDelta) {
        synchronized(pendingDeltas) { pendingDeltas.add(delta) }
        scheduleSend()
    }

    private fun scheduleSend() {
        // Cancelling restarts the wait, so a burst of changes goes out once, 200 ms after its last
        // change. A steady stream arriving faster than that sends nothing until it pauses.
        sendJob?.cancel()
        sendJob = scope.launch {
            delay(debounceMs)
            flushPendingDeltas()
        }
    }

    private suspend fun flushPendingDeltas() {
        val snapshot: List<SyncDelta>
        // Copying and clearing under one lock puts a concurrently enqueued delta in either this
        // batch or the next, never both.
        synchronized(pendingDeltas) {
            snapshot = pendingDeltas.toList()
            pendingDeltas.clear()
        }

        if (snapshot.isEmpty()) return

        val text = json.encodeToString(snapshot)
        // Send failures are swallowed (never crash on mesh error)
        runCatching {
            // The list is already cleared, so deltas in a failed send are not queued again.
            meshGateway.sendSyncDeltas(text)
        }
    }

    private suspend fun applyConversationDelta(delta: SyncDelta) {
        val repo = repositoryProvider()
        when (delta.action) {
            SyncAction.CREATE -> {
                val existing = repo.getConversation(delta.entityId)
                if (existing != null) return // Already exists (idempotent create)
                val f = delta.fields ?: return
                // A missing title falls back to Synced Chat, and a missing or unparsable createdAt
                // falls back to the current time.
                repo.createConversation(Conversation(
                    id = delta.entityId,
                    title = f["title"] ?: "Synced Chat",
                    createdAt = Instant.ofEpochMilli(f["createdAt"]?.toLongOrNull() ?: System.currentTimeMillis()),
                    systemPrompt = f["systemPrompt"]?.takeIf { it.isNotBlank() },
                    folder = f["folder"]?.takeIf { it.isNotBlank() },
                    isPinned = f["isPinned"]?.toBooleanStrictOrNull() ?: false,
                ))
            }
            SyncAction.UPDATE -> {
                val existing = repo.getConversation(delta.entityId) ?: return // No conversation → skip
                val f = delta.fields ?: return
                // Absent keys keep the current value, and so does a blank systemPrompt or folder.
                // isPinned changes only when the text is exactly true or false.
                val updated = existing.copy(
                    title = f["title"] ?: existing.title,
                    isPinned = f["isPinned"]?.toBooleanStrictOrNull() ?: existing.isPinned,
                    systemPrompt = f["systemPrompt"]?.takeIf { it.isNotBlank() } ?: existing.systemPrompt,
                    folder = f["folder"]?.takeIf { it.isNotBlank() } ?: existing.folder,
                )
                repo.updateConversation(delta.entityId, updated)
            }
            SyncAction.DELETE -> {
                repo.deleteConversation(delta.entityId)
            }
        }
    }

    private suspend fun applyMessageDelta(delta: SyncDelta) {
        // Only message creates are applied; any other action is ignored here.
        if (delta.action != SyncAction.CREATE) return
        val f = delta.fields ?: return
        val conversationId = f["conversationId"] ?: return
        val repo = repositoryProvider()
        val conv = repo.getConversation(conversationId)
        // A message whose conversation is not present yet is dropped rather than held, so a batch
        // must carry the conversation before its messages, as performInitialSync does.
        if (conv == null) return
        val existing = repo.getConversation(conversationId)
        if (existing?.messages?.any { it.id == delta.entityId } == true) return // Dedup

        // A missing or unknown role name becomes ASSISTANT instead of failing the batch.
        val role = try { MessageRole.valueOf(f["role"] ?: "ASSISTANT") } catch (_: Exception) { MessageRole.ASSISTANT }

        // Synced messages are stored with placeholder content
        val contentBlocks = listOf(MessageContentBlock.Text("[Synced message]"))

        repo.appendMessage(conversationId, Message(
            id = delta.entityId,
            role = role,
            createdAt = Instant.ofEpochMilli(f["createdAt"]?.toLongOrNull() ?: System.currentTimeMillis()),
            contentBlocks = contentBlocks,
            toolCallId = f["toolCallId"],
            replyToId = f["replyToId"],
        ))
    }

    private fun applyScriptedToolDelta(delta: SyncDelta) {
        val store = scriptedToolStoreProvider()
        when (delta.action) {
            // The existing tool is looked up by the name inside the decoded definition, not by the
            // delta's entity id. runCatching swallows decode and store errors.
            SyncAction.CREATE, SyncAction.UPDATE -> {
                val f = delta.fields ?: return
                val defJson = f["definition"] ?: return
                runCatching {
                    val def = json.decodeFromString<ScriptedToolDefinition>(defJson)
                    val existing = store.getTool(def.name)
                    if (existing != null) {
                        // The update replaces the stored tool with the received definition, noted
                        // as synced from mesh.
                        store.updateTool(def.name, "Synced from mesh", emptyList()) { def }
                    } else {
                        store.createTool(def)
                    }
                }
            }
            // Deletes by the delta's entity id, which the sender set to the tool name.
            SyncAction.DELETE -> store.deleteTool(delta.entityId)
        }
    }

    private fun applyMemoryDelta(delta: SyncDelta) {
        val f = delta.fields ?: return
        val content = f["content"] ?: return
        // This local val shadows the engine's coroutine scope within the method. The tag, if
        // present, is stored alongside mesh_sync.
        val scope = f["tag"]
        val memStore = memoryStoreProvider()
        // Every synced entry is stored with a fixed importance of 0.5, and store errors are
        // swallowed.
        runCatching {
            memStore.store(
                content = content,
                tags = listOfNotNull(scope, "mesh_sync"),
                importance = 0.5,
            )
        }
    }
}
