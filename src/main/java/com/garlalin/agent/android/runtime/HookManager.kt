package com.garlalin.agent.android.runtime

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Central hook dispatcher for the Android agent.
 *
 * When a [HookEvent] fires, registered hooks run in priority order (lower = first).
 * Each hook receives the current [HookContext] and can replace it via
 * [HookResult.Modify], short-circuit with [HookResult.Cancel] or [HookResult.Replace],
 * or pass through with [HookResult.Proceed].
 */
class HookManager {
    /** Registered hooks keyed by their target event. */
    private val registrations: MutableMap<HookEvent, MutableList<Pair<HookDefinition, suspend (HookContext) -> HookResult>>> =
        mutableMapOf()

    /** Flat list of all known hook definitions (builtin + dynamic). */
    private val hookDefinitionList: MutableList<HookDefinition> = mutableListOf()

    /**
     * This exposes the live backing list, so later register and unregister calls show up through
     * this property.
     */
    val hookDefinitions: List<HookDefinition> get() = hookDefinitionList

    init {
        // Builtins are registered at construction, so every instance starts with these three
        // definitions.
        registerBuiltinHooks()
    }

    /**
     * Register a hook handler for the given definition.
     */
    fun register(definition: HookDefinition, handler: suspend (HookContext) -> HookResult) {
        // The list is created on first use, which is why trigger treats an event with no list as
        // "no hooks" and returns the context untouched.
        val list = registrations.getOrPut(definition.event) { mutableListOf() }
        list.add(definition to handler)
        // Keep sorted by priority (lower number = higher priority)
        if (list.size > 1) {
            // sortBy is stable, so hooks with equal priority keep their registration order.
            list.sortBy { it.first.priority }
        }
        hookDefinitionList.add(definition)
    }

    /**
     * Remove a hook by its definition id.
     */
    fun unregister(hookId: String) {
        for (event in HookEvent.entries) {
            // Every matching entry under every event is removed, including any duplicates of the
            // same id.
            registrations[event]?.removeAll { it.first.id == hookId }
        }
        hookDefinitionList.removeAll { it.id == hookId }
    }

    /**
     * Enable or disable a hook at runtime.
     */
    fun setEnabled(enabled: Boolean, hookId: String) {
        // Only the first matching definition in the flat list is updated, so a repeated id can
        // leave the two views out of step.
        hookDefinitionList.firstOrNull { it.id == hookId }?.isEnabled = enabled
        // Also update the definition held in the registrations list
        for (event in HookEvent.entries) {
            // This only changes the first registration with this id under each event; if the same
            // id was registered more than once, the other entries keep their old flag.
            registrations[event]?.firstOrNull { it.first.id == hookId }?.first?.isEnabled = enabled
        }
    }

    /**
     * Fire an event and let all enabled hooks process the context.
     *
     * Returns `null` when any hook returns [HookResult.Cancel].
     * A [HookResult.Replace] stops processing, stores the provided response in
     * the context metadata under `_replacement_response` and returns the context.
     */
    suspend fun trigger(event: HookEvent, context: HookContext): HookContext? {
        val hooks = registrations[event] ?: return context

        var current: HookContext = context
        var finalResult: HookResult? = null

        for ((definition, handler) in hooks) {
            if (!definition.isEnabled) continue
            // Each enabled handler sees the context produced by the previous Modify, so priority
            // order decides which changes a later hook can observe or overwrite.
            when (val result = handler(current)) {
                is HookResult.Proceed -> continue
                is HookResult.Modify -> {
                    current = result.context
                }
                is HookResult.Cancel -> {
                    finalResult = result
                    break
                }
                is HookResult.Replace -> {
                    // Store replacement response in metadata
                    current.metadata["_replacement_response"] = result.response
                    finalResult = result
                    break
                }
            }
        }

        // A Cancel anywhere makes the whole trigger return null; Proceed, Modify and Replace all
        // return the latest context, so callers tell a Replace apart only by the metadata key.
        return when (finalResult) {
            is HookResult.Cancel -> null
            else -> current
        }
    }

    /**
     * Convenience: trigger and report whether the flow should continue.
     * Returns `(shouldProceed, resultContext)`.
     */
    suspend fun shouldProceed(event: HookEvent, context: HookContext): Pair<Boolean, HookContext> {
        val result = trigger(event, context)
        // On cancel the caller gets back its own original context, not one with changes made by
        // hooks that ran before the cancel.
        return if (result == null) false to context else true to result
    }

    /**
     * Return all hook definitions for a given event.
     */
    fun hooks(event: HookEvent): List<HookDefinition> {
        return registrations[event]?.map { it.first } ?: emptyList()
    }

    /**
     * Return all registered hook definitions.
     */
    fun allHooks(): List<HookDefinition> = hookDefinitionList.toList()

    /**
     * Return only currently enabled hooks.
     */
    fun enabledHooks(): List<HookDefinition> =
        hookDefinitionList.filter { it.isEnabled }

    // ------------------------------------------------------------------
    // Builtin hooks
    // ------------------------------------------------------------------
    private fun registerBuiltinHooks() {
        // 1. System Prompt Enhancer — appends current datetime, timezone and agent id
        register(
            HookDefinition(
                id = "builtin-system-prompt-enhancer",
                name = "System Prompt Enhancer",
                event = HookEvent.AGENT_BOOTSTRAP,
                priority = 10,
                source = HookSource.BUILTIN
            )
        ) { ctx ->
            val currentPrompt = ctx.systemPrompt ?: ""
            // The zone and locale come from the device defaults at the time the hook runs, not at
            // registration.
            val timezone = TimeZone.getDefault().id
            val dateTime = SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a", Locale.getDefault())
                .format(Date())
            // This is appended on every AGENT_BOOTSTRAP trigger, so triggering twice with the same
            // context adds two blocks.
            val enhancement = "\n\n<current_context>\nCurrent date and time: $dateTime\nTimezone: $timezone\nAgent ID: ${ctx.agentId}\n</current_context>"
            HookResult.Modify(ctx.copy(systemPrompt = currentPrompt + enhancement))
        }

        // 2. Tool Execution Logger — currently passes through unchanged
        register(
            HookDefinition(
                id = "builtin-tool-logger",
                name = "Tool Execution Logger",
                event = HookEvent.TOOL_AFTER_EXECUTE,
                priority = 100,
                source = HookSource.BUILTIN
            )
        ) { _ ->
            HookResult.Proceed
        }

        // 3. Memory Auto Flush — currently passes through unchanged
        register(
            HookDefinition(
                id = "builtin-memory-auto-flush",
                name = "Memory Auto Flush",
                event = HookEvent.AGENT_AFTER_RUN,
                priority = 50,
                source = HookSource.BUILTIN
            )
        ) { _ ->
            HookResult.Proceed
        }
    }
}
