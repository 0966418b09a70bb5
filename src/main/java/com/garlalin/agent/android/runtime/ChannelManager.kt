/*
 * Tracks which configured channels count as connected, runs one shared polling loop while any of
 * them do, turns inbound channel messages into per-sender conversations, and sends replies back
 * with retries. connect and disconnect update the status map and the connected-id set under a
 * mutex. connect starts the polling coroutine, and disconnect cancels it once the set is empty.
 * Each poll cycle fetches pending messages for this device, keeps those for enabled auto-connect
 * configs, finds or creates a conversation keyed by config id and sender id, and passes the
 * normalized text to the runtime given through setRuntime.
 */
package com.garlalin.agent.android.runtime

import android.util.Log
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.state.AndroidChannelConfig
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.ChannelRegistryStore
import com.garlalin.agent.android.tools.ChannelDispatchService
import com.garlalin.agent.android.tools.ChannelInboxService
import com.garlalin.agent.android.tools.OkHttpChannelDispatchService
import com.garlalin.agent.android.tools.OkHttpChannelInboxService
import com.garlalin.agent.android.tools.PendingChannelMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Multi-channel manager.
 *
 * Handles connection lifecycle for all configured channels, message dispatch,
 * and periodic polling for incoming messages.
 */
internal class ChannelManager(
    private val channelRegistryStore: ChannelRegistryStore,
    private val settingsStore: AppSettingsStore,
    private val repository: ConversationRepository,
    private val meshCoordinator: MeshCoordinator,
    private val authTokenProvider: suspend () -> String?,
    private val inboxService: ChannelInboxService = OkHttpChannelInboxService(),
    private val dispatchService: ChannelDispatchService = OkHttpChannelDispatchService(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    companion object {
        private const val TAG = "ChannelManager"
        /**
         * Each cycle waits this long before fetching, so the first fetch happens about 15 seconds
         * after the loop starts.
         */
        private const val POLL_INTERVAL_MS = 15_000L
        /**
         * With the linear backoff in sendResponse, three attempts wait 2 000 ms and then 4 000 ms
         * between them, with no wait after the last one.
         */
        private const val MAX_SEND_ATTEMPTS = 3
    }

    /**
     * Held around every write to the status map and the connected-id set in connect, disconnect
     * and reconnectAll.
     */
    private val mutex = Mutex()
    /**
     * An id that is missing here counts as not connected in checkChannelConnections.
     */
    private val _statuses = mutableMapOf<String, ChannelStatus>()
    /**
     * Membership decides whether sendResponse sends at all and whether the poll loop keeps
     * running.
     */
    private val _connectedIds = mutableSetOf<String>()
    private var pollJob: Job? = null
    /**
     * Stays null until setRuntime is called; polled messages that arrive before then still create
     * or rename conversations but are not forwarded.
     */
    private var runtime: AgentRuntimeContract? = null

    fun setRuntime(runtime: AgentRuntimeContract) {
        this.runtime = runtime
    }

    /**
     * Returns a copy, so callers get a snapshot that later status changes do not alter.
     */
    val statuses: Map<String, ChannelStatus>
        get() = _statuses.toMap()

    val connectedIds: Set<String>
        get() = _connectedIds.toSet()

    /**
     * Add a new channel configuration.
     */
    fun addChannel(config: AndroidChannelConfig) {
        channelRegistryStore.upsertConfig(config)
    }

    /**
     * Remove a channel configuration and disconnect.
     */
    suspend fun removeChannel(id: String) {
        // Disconnects first, so the id leaves the connected set before its config is removed.
        disconnect(id)
        channelRegistryStore.removeConfig(id)
    }

    /**
     * Update a channel configuration.
     */
    fun updateConfig(config: AndroidChannelConfig) {
        channelRegistryStore.upsertConfig(config)
    }

    /**
     * Connect to a specific channel by config ID.
     */
    suspend fun connect(configId: String) {
        // An unknown id throws here before any status is written, so the channel gets no
        // CONNECTING or ERROR entry.
        val config = channelRegistryStore.getConfig(configId)
            ?: throw IllegalArgumentException("No channel config for id=$configId")

        mutex.withLock {
            _statuses[configId] = ChannelStatus.CONNECTING
        }

        try {
            // Only local state is recorded here; if anything in this block throws, the status
            // becomes ERROR and the exception reaches the caller.
            mutex.withLock {
                _connectedIds.add(configId)
                _statuses[configId] = ChannelStatus.CONNECTED
            }
            Log.i(TAG, "Connected: ${config.name} (${config.type.wireName})")
            // Launches the loop only if none is active, so repeated connects share one loop.
            ensurePolling()
        } catch (e: Exception) {
            mutex.withLock {
                _statuses[configId] = ChannelStatus.ERROR
            }
            Log.e(TAG, "Connection failed: ${config.name} - ${e.message}")
            throw e
        }
    }

    /**
     * Disconnect from a specific channel.
     */
    suspend fun disconnect(configId: String) {
        mutex.withLock {
            _connectedIds.remove(configId)
            _statuses[configId] = ChannelStatus.DISCONNECTED
        }
        // If no channels remain, stop polling.
        if (_connectedIds.isEmpty()) {
            // Cancelling stops the loop at its next suspension point; clearing the field lets a
            // later connect launch a fresh loop.
            pollJob?.cancel()
            pollJob = null
        }
    }

    /**
     * Connect to all enabled channels that have autoConnect = true.
     */
    suspend fun reconnectAll() {
        val configs = channelRegistryStore.listConfigs().filter { it.isEnabled && it.autoConnect }
        for (config in configs) {
            try {
                connect(config.id)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to reconnect ${config.name}: ${e.message}")
                // This also covers a missing config, where connect throws before it writes any
                // status.
                mutex.withLock {
                    _statuses[config.id] = ChannelStatus.ERROR
                }
            }
        }
    }

    /**
     * Connect to channels marked for auto-connect. Only executes on the mesh leader.
     */
    suspend fun connectAutoChannels() {
        // A node that is not the leader returns without touching any channel state.
        if (!meshCoordinator.isExecutionLeader) {
            return
        }
        reconnectAll()
    }

    /**
     * Send a text response through a channel.
     * Includes basic retry with linear backoff.
     */
    suspend fun sendResponse(text: String, channelConfigId: String, recipientId: String) {
        // Verify the channel is connected.
        if (channelConfigId !in _connectedIds) {
            Log.w(TAG, "No connected channel for $channelConfigId")
            return
        }

        // A blank token is treated the same as a missing one.
        val authToken = authTokenProvider()?.takeIf { it.isNotBlank() }
        if (authToken == null) {
            Log.w(TAG, "No auth token available, cannot send response")
            return
        }

        // The URL is resolved once per call, so every retry goes to the same server even if
        // settings change meanwhile.
        val baseUrl = resolveCurrentBaseUrl()
        for (attempt in 1..MAX_SEND_ATTEMPTS) {
            val result = dispatchService.sendMessage(
                baseUrl = baseUrl,
                authToken = authToken,
                channelId = channelConfigId,
                message = text,
                recipientId = recipientId,
            )
            // onSuccess is inline, so this return leaves sendResponse and ends the retries. If
            // every attempt fails, control falls through after the loop.
            result.onSuccess {
                Log.d(TAG, "Sent response via $channelConfigId")
                return
            }.onFailure { error ->
                Log.e(TAG, "Send failed (attempt $attempt/$MAX_SEND_ATTEMPTS): ${error.message}")
                if (attempt < MAX_SEND_ATTEMPTS) {
                    delay(2_000L * attempt)
                }
            }
        }
        // Reached only after all attempts fail; the message is not kept for a later send.
        Log.e(TAG, "Channel send exhausted retries for $channelConfigId, message dropped")
    }

    /**
     * Check the health of channel connections.
     * Any enabled channel that is not CONNECTED gets a reconnection attempt.
     */
    suspend fun checkChannelConnections() {
        val configs = channelRegistryStore.listConfigs().filter { it.isEnabled }
        for (config in configs) {
            // A null status counts as not connected. Unlike reconnectAll, this path also connects
            // enabled configs whose autoConnect is false.
            val currentStatus = _statuses[config.id]
            if (currentStatus != ChannelStatus.CONNECTED) {
                try {
                    connect(config.id)
                } catch (e: Exception) {
                    Log.e(TAG, "Reconnect failed for ${config.name}: ${e.message}")
                }
            }
        }
    }

    // ── Private ────────────────────────────────────────────────────────────

    private fun ensurePolling() {
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            // The delay sits outside the try, so cancellation during the wait ends the loop. Other
            // errors are logged and the loop continues with the next cycle.
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                try {
                    pollInbox()
                } catch (e: Exception) {
                    Log.e(TAG, "Poll cycle error: ${e.message}")
                }
            }
        }
    }

    private suspend fun pollInbox() {
        // Configs are re-read every cycle, so edits take effect without reconnecting; the
        // connected-id set is not consulted here.
        val activeChannels = channelRegistryStore.listConfigs()
            .filter { it.isEnabled && it.autoConnect }
            .associateBy { it.id }
        if (activeChannels.isEmpty()) return

        // Without a usable token the cycle is skipped without logging.
        val authToken = authTokenProvider()?.takeIf { it.isNotBlank() } ?: return
        val baseUrl = resolveCurrentBaseUrl()

        // Messages are fetched per device, not per channel; messages for channels outside
        // activeChannels are skipped below.
        val inbox = inboxService.fetchPendingMessages(
            baseUrl = baseUrl,
            authToken = authToken,
            deviceId = channelRegistryStore.snapshot().deviceId,
        )
        // The return inside getOrElse leaves pollInbox, so a failed fetch ends this cycle.
        val messages = inbox.getOrElse { error ->
            Log.e(TAG, "Inbox fetch failed: ${error.message}")
            return
        }

        for (msg in messages) {
            val config = activeChannels[msg.channelId] ?: continue
            val text = normalizeMessageText(msg)
            // Messages with no text and no subject, or with a blank sender, are dropped.
            if (text.isNotBlank() && msg.senderId.isNotBlank()) {
                val senderLabel = msg.senderName ?: msg.senderId
                Log.i(TAG, "Received from $senderLabel: ${text.take(50)}")

                val conversation = findOrCreateChannelConversation(config, msg)
                runtime?.sendMessage(conversationId = conversation.id, text = text)
            }
        }
    }

    private suspend fun findOrCreateChannelConversation(
        config: AndroidChannelConfig,
        pending: PendingChannelMessage,
    ): Conversation {
        // Unlike the log label in pollInbox, a blank name also falls back here: a name of "" with
        // sender "u1" gives the title "Channel: u1".
        val senderLabel = pending.senderName?.takeIf { it.isNotBlank() } ?: pending.senderId
        val title = "Channel: $senderLabel"

        // A conversation is matched by both config id and sender id, so the same sender on two
        // channels gets two conversations.
        val existing = repository.snapshotConversations().firstOrNull {
            it.channelConfigId == config.id && it.channelSenderId == pending.senderId
        }
        if (existing != null) {
            // The title is refreshed only while it still starts with "Channel:", so a title
            // renamed to something else is kept.
            if (existing.title != title && existing.title.startsWith("Channel:")) {
                val updated = existing.copy(title = title)
                repository.upsertConversation(updated)
                return updated
            }
            return existing
        }

        return repository.createConversation(
            Conversation(
                title = title,
                channelConfigId = config.id,
                channelSenderId = pending.senderId,
            ),
        )
    }

    /**
     * Both parts are trimmed first. For example, subject " Hi " with empty text gives "Subject:
     * Hi", and adding the text "yo" gives "Subject: Hi", a blank line, then "yo".
     */
    private fun normalizeMessageText(msg: PendingChannelMessage): String {
        val text = msg.text.trim()
        val subject = msg.subject?.trim().orEmpty()
        return when {
            subject.isNotBlank() && text.isNotBlank() -> "Subject: $subject\n\n$text"
            text.isNotBlank() -> text
            subject.isNotBlank() -> "Subject: $subject"
            else -> ""
        }
    }

    private fun resolveCurrentBaseUrl(): String {
        // Settings are read at call time, so a region or server change applies to the next send or
        // poll.
        val settings = settingsStore.snapshot()
        return resolveBaseUrl(settings.selectedRegion, settings.customServerUrl)
    }
}
