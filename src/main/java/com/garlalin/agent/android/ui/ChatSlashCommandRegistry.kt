/*
 * Keeps the fixed list of chat slash commands and matches composer text against it: filter
 * suggests commands while a draft is being typed, and parse turns a submitted line into a command
 * id plus an optional argument.
 */
package com.garlalin.agent.android.ui

object ChatSlashCommandRegistry {
    val commands: List<ChatSlashCommand> = listOf(
        ChatSlashCommand("new", "/new", "Start a new chat"),
        ChatSlashCommand("clear", "/clear", "Clear messages in the current chat"),
        ChatSlashCommand("tools", "/tools", "Toggle intermediate tool output"),
        ChatSlashCommand("settings", "/settings", "Open chat settings"),
        ChatSlashCommand("export", "/export", "Share the current chat transcript"),
        ChatSlashCommand("model", "/model", "Switch the current chat model override", argumentPlaceholder = "model id"),
        ChatSlashCommand("memory", "/memory", "Search the agent memory through chat", argumentPlaceholder = "query"),
    )

    /**
     * Only the first word after the slash is used. For example, "/mod gpt" gives the query "mod",
     * which matches the model command by id substring; descriptions are searched too, so "/chat"
     * matches six commands.
     */
    fun filter(draft: String): List<ChatSlashCommand> {
        if (!draft.startsWith("/")) return emptyList()
        if (draft == "/") return commands
        val query = draft.drop(1).substringBefore(' ').trim().lowercase()
        if (query.isBlank()) return commands
        return commands.filter { command ->
            command.id.contains(query) || command.description.lowercase().contains(query)
        }
    }

    fun parse(input: String): ParsedChatSlashCommand? {
        val trimmed = input.trim()
        if (!trimmed.startsWith("/")) return null
        // The name must equal an id exactly after lowercasing, unlike filter's substring match, so
        // "/Model x" resolves but "/mod x" returns null.
        val name = trimmed.drop(1).substringBefore(' ').trim().lowercase()
        val command = commands.firstOrNull { it.id == name } ?: return null
        // The argument is the trimmed text after the first space, and an empty remainder becomes
        // null, so "/model" and "/model " both have no argument.
        val argument = trimmed.substringAfter(' ', "").trim().takeIf { it.isNotEmpty() }
        return ParsedChatSlashCommand(command.id, argument)
    }
}
