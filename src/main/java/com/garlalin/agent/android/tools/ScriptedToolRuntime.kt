/*
 * Defines numeric limits and a name cleaner for scripted tools.
 */
package com.garlalin.agent.android.tools

private const val MAX_SCRIPTED_TOOL_DEPTH = 5

private const val MAX_SLEEP_MS = 30_000L

internal const val MAX_HTTP_BODY_CHARS = 100_000

/**
 * Trims the name, then turns each character other than ASCII letters, digits, underscore or hyphen
 * into an underscore. For example, " my tool! " becomes "my_tool_".
 */
internal fun sanitizeToolName(name: String): String =
    name.trim().replace(Regex("[^a-zA-Z0-9_-]"), "_")
