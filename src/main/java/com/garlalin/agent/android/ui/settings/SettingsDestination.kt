package com.garlalin.agent.android.ui.settings

/**
 * Top-level destinations navigated from the main Settings screen.
 */
enum class SettingsDestination {
    /** Manage AI providers and their credentials. */
    PROVIDERS,

    /** Manage the subscription. */
    SUBSCRIPTION,

    /** Configure the agent's personalization. */
    PERSONALIZATION,

    /** Manage installed extensions. */
    EXTENSIONS,

    /** Browse the store. */
    STORE,

    /** Overview of the agent's capabilities. */
    CAPABILITIES,

    /** Capability provider management. */
    CAPABILITY_PROVIDERS,

    /** View self-evolution history. */
    EVOLUTION,

    /** View usage statistics. */
    USAGE,

    /** Configure briefing settings. */
    BRIEFING,

    /** Manage scheduled tasks. */
    SCHEDULED_TASKS,

    /** Manage workflows. */
    WORKFLOWS,

    /** Open the proactive tool inventory. */
    PROACTIVE_TOOLS,

    /** View memory entries. */
    MEMORY_DASHBOARD,

    /** Pair and manage Device Mesh devices. */
    MESH,

    /** Configure external channel access. */
    CHANNELS,

    /** Configure wake-word listening. */
    WAKE_WORD,

    /** Browse files. */
    FILES,

    /** Change the app's display language. */
    LANGUAGE,

    /** View diagnostics. */
    DIAGNOSTICS,

    /** View release notes. */
    WHATS_NEW,

    /** Browse built-in tools by category. */
    TOOLS_MANAGEMENT,

    /** Manage installed skills. */
    SKILLS,

    /** Manage MCP servers. */
    MCP,

    /** Manage credentials. */
    CREDENTIALS,

    /** Heartbeat and the other autonomous rows (briefing, auto-route, watchdog, workflows). */
    HEARTBEAT,

    /** The document library (knowledge base). */
    KNOWLEDGE_BASE,

    /** The user's name and form of address. */
    USER_PROFILE,

    /** Open-source licenses. */
    LICENSES
}
