/*
 * Immutable data for one timeline entry: labels, status and icon text, plus an optional nested
 * node.
 */
package com.garlalin.agent.android.a2ui

data class A2UiTimelineEntry(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val content: String? = null,
    val timeLabel: String? = null,
    val status: String? = null,
    val icon: String? = null,
    val childNode: A2UiNode? = null,
)
