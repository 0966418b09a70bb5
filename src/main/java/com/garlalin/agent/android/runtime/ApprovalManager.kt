/*
 * Gates tool calls behind user approval. requestApproval either approves a call at once through a
 * stored per-tool rule or queues it, and publishes the queue through pendingRequests. approve,
 * deny and expiry then move a request into a bounded history with its final status, while
 * waitForApproval polls both lists for that status. Rules live in a map keyed by tool name, are
 * saved as one JSON list in SharedPreferences after each change, and are reloaded without expired
 * entries at construction.
 */
package com.garlalin.agent.android.runtime

import android.content.SharedPreferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Manages tool execution approvals with auto-approve rules.
 */
class ApprovalManager(private val prefs: SharedPreferences) {

    /**
     * ignoreUnknownKeys lets stored rules that have extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val persistenceKey = "tool_auto_approve_rules"
    /**
     * Serves both as the waitForApproval deadline and as the age past which cleanupExpired expires
     * a queued request.
     */
    private val requestTimeout = 5 * 60 * 1000L // 5 minutes

    /**
     * Each change to this list is followed by copying it into pendingState, so observers get a
     * fresh list.
     */
    private val _pendingRequests = mutableListOf<ToolApprovalRequest>()
    /** The pending requests as the approval prompt observes them, republished on every add and removal. */
    private val pendingState = MutableStateFlow<List<ToolApprovalRequest>>(emptyList())
    val pendingRequests: StateFlow<List<ToolApprovalRequest>> = pendingState.asStateFlow()
    private val _history = mutableListOf<ToolApprovalRequest>()
    /**
     * Keyed by tool name, so a new rule for a tool replaces the old one.
     */
    private val _autoApproveRules = mutableMapOf<String, AutoApproveRule>()

    // Maximum history size to prevent unbounded memory growth.
    private val maxHistorySize = 100

    init {
        loadPersistedRules()
    }

    // ── Request Flow ──

    fun requestApproval(
        toolName: String,
        argumentsSummary: String,
        agentId: String
    ): ToolApprovalRequest {
        val request = ToolApprovalRequest(
            toolName = toolName,
            argumentsSummary = argumentsSummary,
            agentId = agentId
        )

        // Auto-approved requests go straight to history and never appear in pendingRequests.
        if (shouldAutoApprove(toolName, argumentsSummary)) {
            request.status = ApprovalStatus.APPROVED
            _history.add(request)
            trimHistory()
            return request
        }

        _pendingRequests.add(request)
        pendingState.value = _pendingRequests.toList()
        return request
    }

    fun approve(requestId: String, rememberChoice: Boolean = false) {
        // Unknown or already resolved ids are ignored, so repeating approve or deny does nothing.
        val idx = _pendingRequests.indexOfFirst { it.id == requestId }
        if (idx < 0) return
        val request = _pendingRequests.removeAt(idx)
        pendingState.value = _pendingRequests.toList()
        request.status = ApprovalStatus.APPROVED
        _history.add(request)

        if (rememberChoice) {
            // Remembering stores an Always rule, which replaces any narrower rule for this tool.
            addAutoApproveRule(request.toolName, AutoApproveCondition.Always)
        }
        trimHistory()
    }

    fun deny(requestId: String) {
        val idx = _pendingRequests.indexOfFirst { it.id == requestId }
        if (idx < 0) return
        val request = _pendingRequests.removeAt(idx)
        pendingState.value = _pendingRequests.toList()
        request.status = ApprovalStatus.DENIED
        _history.add(request)
        trimHistory()
    }

    /**
     * Returns true only for APPROVED. It searches history as well, because resolved requests move
     * there. An id found in neither list keeps polling until the deadline.
     */
    suspend fun waitForApproval(requestId: String): Boolean {
        val deadline = System.currentTimeMillis() + requestTimeout
        while (System.currentTimeMillis() < deadline) {
            val all = _history + _pendingRequests
            val req = all.find { it.id == requestId }
            when (req?.status) {
                ApprovalStatus.APPROVED -> return true
                ApprovalStatus.DENIED, ApprovalStatus.EXPIRED -> return false
                else -> delay(500)
            }
        }
        // If the request is still queued, it is marked EXPIRED and moved to history.
        expireRequest(requestId)
        return false
    }

    // ── Auto-Approve Rules ──

    fun addAutoApproveRule(
        toolName: String,
        condition: AutoApproveCondition,
        expiryMs: Long? = null
    ) {
        // expiryMs is an absolute time, compared later with System.currentTimeMillis().
        _autoApproveRules[toolName] = AutoApproveRule(
            toolName = toolName,
            condition = condition,
            expiresAtMs = expiryMs
        )
        saveRules()
    }

    fun removeAutoApproveRule(toolName: String) {
        _autoApproveRules.remove(toolName)
        saveRules()
    }

    fun clearAutoApproveRules() {
        _autoApproveRules.clear()
        saveRules()
    }

    fun getAutoApproveRules(): List<AutoApproveRule> {
        cleanupExpiredRules()
        return _autoApproveRules.values.toList()
    }

    fun getPendingRequests(): List<ToolApprovalRequest> = _pendingRequests.toList()
    fun getHistory(): List<ToolApprovalRequest> = _history.toList()

    // ── Internal ──

    private fun shouldAutoApprove(toolName: String, argumentsSummary: String): Boolean {
        val rule = _autoApproveRules[toolName] ?: return false

        // Expiry is checked before the condition. The rule is removed here without saving, so it
        // stays in prefs until the next save.
        if (rule.expiresAtMs != null && System.currentTimeMillis() > rule.expiresAtMs) {
            _autoApproveRules.remove(toolName)
            return false
        }

        return when (val condition = rule.condition) {
            is AutoApproveCondition.Always -> true
            is AutoApproveCondition.SameArguments -> {
                // Matches only arguments text that hashes to the value stored with the rule.
                stableHash(argumentsSummary) == condition.hash
            }
            is AutoApproveCondition.UntilDate -> {
                System.currentTimeMillis() < condition.untilMs
            }
            is AutoApproveCondition.Count -> {
                // Each use spends one approval and saves the new count. For example, Count(2)
                // approves two calls and leaves Count(0). The third call then removes the rule and
                // returns false.
                if (condition.remaining > 0) {
                    _autoApproveRules[toolName] = rule.copy(
                        condition = AutoApproveCondition.Count(condition.remaining - 1)
                    )
                    saveRules()
                    true
                } else {
                    _autoApproveRules.remove(toolName)
                    saveRules()
                    false
                }
            }
        }
    }

    private fun expireRequest(requestId: String) {
        val idx = _pendingRequests.indexOfFirst { it.id == requestId }
        if (idx >= 0) {
            val request = _pendingRequests.removeAt(idx)
            pendingState.value = _pendingRequests.toList()
            request.status = ApprovalStatus.EXPIRED
            _history.add(request)
            trimHistory()
        }
    }

    /**
     * Drops the oldest entries until maxHistorySize remain, so 103 entries lose the first 3.
     */
    private fun trimHistory() {
        if (_history.size > maxHistorySize) {
            val excess = _history.size - maxHistorySize
            repeat(excess) { _history.removeAt(0) }
        }
    }

    private fun cleanupExpiredRules() {
        val now = System.currentTimeMillis()
        val expired = _autoApproveRules.filter { (_, rule) -> rule.expiresAtMs != null && now > rule.expiresAtMs }
        expired.forEach { _autoApproveRules.remove(it.key) }
        if (expired.isNotEmpty()) saveRules()
    }

    /**
     * Qualifying indices are collected in descending order before any removal, so each removeAt
     * leaves the remaining indices valid. Age is measured from timestampMs.
     */
    fun cleanupExpired() {
        val now = System.currentTimeMillis()
        _pendingRequests.indices.reversed()
            .filter { now - _pendingRequests[it].timestampMs > requestTimeout }
            .forEach {
                val req = _pendingRequests.removeAt(it)
                req.status = ApprovalStatus.EXPIRED
                _history.add(req)
            }
        pendingState.value = _pendingRequests.toList()
        trimHistory()
    }

    // ── Persistence ──

    private fun saveRules() {
        // apply() writes asynchronously and overwrites the previously saved list.
        val data = json.encodeToString(ListSerializer(AutoApproveRule.serializer()), _autoApproveRules.values.toList())
        prefs.edit().putString(persistenceKey, data).apply()
    }

    private fun loadPersistedRules() {
        val data = prefs.getString(persistenceKey, null) ?: return
        // Stored JSON that fails to decode is dropped, and the manager starts with no rules.
        val rules = runCatching {
            json.decodeFromString(ListSerializer(AutoApproveRule.serializer()), data)
        }.getOrNull() ?: return
        val now = System.currentTimeMillis()
        for (rule in rules) {
            if (rule.expiresAtMs != null && now > rule.expiresAtMs) continue
            _autoApproveRules[rule.toolName] = rule
        }
    }

    companion object {
        /** Deterministic hex hash of the first 16 bytes of the SHA-256 digest. */
        fun stableHash(input: String): String {
            val digest = java.security.MessageDigest.getInstance("SHA-256")
                .digest(input.toByteArray(Charsets.UTF_8))
            // Takes 16 of the 32 digest bytes at two lowercase hex digits each, which always gives
            // 32 characters.
            return digest.take(16).joinToString("") { "%02x".format(it) }
        }
    }
}
