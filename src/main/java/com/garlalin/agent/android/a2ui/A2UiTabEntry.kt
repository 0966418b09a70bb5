/*
 * Immutable data for one tab: text fields plus an optional nested node.
 */
package com.garlalin.agent.android.a2ui

data class A2UiTabEntry(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val content: String? = null,
    val icon: String? = null,
    val childNode: A2UiNode? = null,
)
