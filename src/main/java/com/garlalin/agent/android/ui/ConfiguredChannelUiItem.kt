/*
 * Holds one configured channel's id, name, type, summary and status, all as plain strings.
 */
package com.garlalin.agent.android.ui

data class ConfiguredChannelUiItem(
    val id: String,
    val name: String,
    val type: String,
    val summary: String,
    val status: String,
)
