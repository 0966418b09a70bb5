/*
 * Captures one clipboard read, whose text defaults to null.
 */
package com.garlalin.agent.android.tools

data class ClipboardSnapshot(val text: String? = null)
