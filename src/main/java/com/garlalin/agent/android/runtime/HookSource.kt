package com.garlalin.agent.android.runtime

/**
 * Hook source
 */
enum class HookSource {
    /**
     * Labels where a hook definition came from: built in, plugin or user.
     */
    BUILTIN,       // Core hooks shipped with the app
    PLUGIN,        // Plugin-provided hooks
    USER,          // User-defined hooks
}
