/*
 * Exposes two fixed shortcuts and runs them by starting MainActivity with an action string, in a
 * new task with the activities above it cleared. runShortcut matches the trimmed, lower-cased name
 * against a set of aliases, ignores input, and returns false for unknown names or when
 * startActivity throws.
 */
package com.garlalin.agent.android.tools

import android.content.Context
import android.content.Intent

import com.garlalin.agent.android.MainActivity

class AndroidShortcutService(
    private val context: Context,
) : ShortcutService {
    private val shortcuts = listOf(
        ShortcutEntry(
            id = "new_chat",
            displayName = "New chat",
            description = "Create a fresh Spectrion conversation.",
        ),
        ShortcutEntry(
            id = "settings",
            displayName = "Settings",
            description = "Open the Android settings surface.",
        ),
    )

    override fun listShortcuts(): List<ShortcutEntry> = shortcuts

    /**
     * Matching accepts the listed ids as well as spaced forms, so "New Chat" becomes "new chat"
     * and opens a new chat.
     */
    override fun runShortcut(name: String, input: String?): Boolean = when (name.trim().lowercase()) {
        "chat", "new chat", "new_chat", "create conversation" -> context.launchMainActivityAction("com.garlalin.agent.android.action.NEW_CHAT")
        "settings", "open settings" -> context.launchMainActivityAction("com.garlalin.agent.android.action.OPEN_SETTINGS")
        else -> false
    }

    private fun Context.launchMainActivityAction(action: String): Boolean = runCatching {
        val intent = Intent(this, MainActivity::class.java)
            .setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }.isSuccess
}
