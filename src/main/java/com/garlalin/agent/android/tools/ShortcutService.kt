package com.garlalin.agent.android.tools

/** Interface for Android app shortcuts. */
interface ShortcutService {
    /**
     * An empty list is reported as success with a no-shortcuts message, not as an error.
     */
    fun listShortcuts(): List<ShortcutEntry>
    /**
     * Returns false when the name is unknown or the shortcut can't be run, and the tool reports
     * both cases the same way.
     */
    fun runShortcut(name: String, input: String? = null): Boolean
}
