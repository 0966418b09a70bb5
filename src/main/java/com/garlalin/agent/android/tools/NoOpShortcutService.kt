/*
 * Implements ShortcutService with no shortcuts: the list is empty and running any name returns
 * false.
 */
package com.garlalin.agent.android.tools

class NoOpShortcutService : ShortcutService {
    override fun listShortcuts(): List<ShortcutEntry> = emptyList()

    override fun runShortcut(name: String, input: String?): Boolean = false
}
