@file:JvmName("ScriptedToolStoreKt")

package com.garlalin.agent.android.state

/**
 * Leading and trailing whitespace is dropped, then each other character outside letters, digits,
 * underscore and hyphen becomes an underscore, so "my tool!" gives "my_tool_".
 */
internal fun sanitizeName(name: String): String = name.trim().replace(Regex("[^a-zA-Z0-9_-]"), "_")
