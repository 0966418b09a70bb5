/*
 * Describes one release by version, date and highlights; isCurrent defaults to false.
 */
package com.garlalin.agent.android.ui

data class ReleaseNote(
    val version: String,
    val date: String,
    val highlights: List<String>,
    val isCurrent: Boolean = false,
)
