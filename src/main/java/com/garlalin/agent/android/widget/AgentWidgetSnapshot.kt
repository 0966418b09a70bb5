/*
 * Holds the six preformatted strings the widget layout shows, one per text view.
 */
package com.garlalin.agent.android.widget

data class AgentWidgetSnapshot(
    val statusLabel: String,
    val planLabel: String,
    val usageLabel: String,
    val conversationTitle: String,
    val preview: String,
    val messageCountLabel: String,
)
