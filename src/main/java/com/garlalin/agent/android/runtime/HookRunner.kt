package com.garlalin.agent.android.runtime

/**
 * HookRunner convenience wrapper that integrates hooks into Agent runtime.
 *
 * Usage:
 * ```kotlin
 * val runner = HookRunner()
 * runner.runBootstrapHooks(agentId, systemPrompt, conversationId)
 * val allowed = runner.runBeforeToolHooks(agentId, toolName, args).first
 * ```
 */
class HookRunner(
    private val hookManager: HookManager = HookManager()
) {

    /**
     * Run bootstrap hooks to modify system prompt.
     *
     * @return The modified system prompt, or the original if no hooks modify it
     */
    suspend fun runBootstrapHooks(
        agentId: String,
        systemPrompt: String?,
        conversationId: String,
    ): String? {
        val ctx = HookContext(HookEvent.AGENT_BOOTSTRAP, agentId).apply {
            this.systemPrompt = systemPrompt
            this.conversationId = conversationId
        }
        val result = hookManager.trigger(HookEvent.AGENT_BOOTSTRAP, ctx)
        // A null result, or a result whose systemPrompt is null, keeps the caller's prompt, so
        // hooks cannot clear the prompt to null through this path.
        return result?.systemPrompt ?: systemPrompt
    }

    /**
     * Run before-run hooks. Can block the run entirely.
     */
    suspend fun runBeforeRunHooks(
        agentId: String,
        conversationId: String,
    ): Boolean {
        val ctx = HookContext(HookEvent.AGENT_BEFORE_RUN, agentId).apply {
            this.conversationId = conversationId
        }
        val result = hookManager.shouldProceed(HookEvent.AGENT_BEFORE_RUN, ctx)
        // Only the proceed flag is returned; any context changes from before-run hooks are dropped
        // here.
        return result.first
    }

    /**
     * Run after-run hooks.
     */
    suspend fun runAfterRunHooks(
        agentId: String,
        conversationId: String,
        responseText: String?,
    ) {
        val ctx = HookContext(HookEvent.AGENT_AFTER_RUN, agentId).apply {
            this.conversationId = conversationId
            // The response text is passed through metadata because the context has no dedicated
            // field for it; a null response is stored as null.
            this.metadata["responseText"] = responseText
        }
        hookManager.trigger(HookEvent.AGENT_AFTER_RUN, ctx)
    }

    /**
     * Run before-tool hooks. Can block tool execution or modify arguments.
     */
    suspend fun runBeforeToolHooks(
        agentId: String,
        toolName: String,
        arguments: Map<String, Any?>,
    ): Pair<Boolean, Map<String, Any?>> {
        val ctx = HookContext(HookEvent.TOOL_BEFORE_EXECUTE, agentId).apply {
            this.toolName = toolName
            this.toolArguments = arguments
        }
        val result = hookManager.shouldProceed(HookEvent.TOOL_BEFORE_EXECUTE, ctx)
        // Blocked or not, the arguments come from the returned context, falling back to the
        // originals when that context holds none.
        return result.first to (result.second.toolArguments ?: arguments)
    }

    /**
     * Run after-tool hooks.
     */
    suspend fun runAfterToolHooks(
        agentId: String,
        toolName: String,
        success: Boolean,
        durationMs: Int,
    ) {
        val ctx = HookContext(HookEvent.TOOL_AFTER_EXECUTE, agentId).apply {
            this.toolName = toolName
            // Metadata values are strings here, so flag and duration are stored as text, for
            // example "true" and "250".
            this.metadata["success"] = success.toString()
            this.metadata["durationMs"] = durationMs.toString()
        }
        hookManager.trigger(HookEvent.TOOL_AFTER_EXECUTE, ctx)
    }

    /**
     * Run message received hooks. Can block the message, replace its text or extend the system
     * prompt of the turn it starts.
     */
    suspend fun runMessageReceivedHooks(
        agentId: String,
        conversationId: String,
        messageText: String,
        systemPrompt: String? = null,
    ): Triple<Boolean, String, String?> {
        val ctx = HookContext(HookEvent.MESSAGE_RECEIVED, agentId).apply {
            this.conversationId = conversationId
            this.systemPrompt = systemPrompt
            // The message travels in metadata so that hooks can replace it under the same key.
            this.metadata["messageText"] = messageText
        }
        val result = hookManager.shouldProceed(HookEvent.MESSAGE_RECEIVED, ctx)
        // A missing or null "messageText" entry in the returned context restores the original
        // text.
        return Triple(result.first, result.second.metadata["messageText"] ?: messageText, result.second.systemPrompt)
    }

    /** Get all registered hooks. */
    fun getAllHooks(): List<HookDefinition> = hookManager.allHooks()

    /** Enable or disable a hook. */
    fun setHookEnabled(enabled: Boolean, hookId: String) = hookManager.setEnabled(enabled, hookId)

    /** Register custom hook at runtime. */
    fun registerCustomHook(
        definition: HookDefinition,
        handler: suspend (HookContext) -> HookResult,
    ) = hookManager.register(definition, handler)

    /** Remove a hook at runtime. */
    fun unregisterHook(hookId: String) = hookManager.unregister(hookId)
}
