package com.garlalin.agent.android.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.state.effectivePlanTier
import com.garlalin.agent.android.state.isLoggedIn
import com.garlalin.agent.android.state.isSubscribed

/**
 * The home-screen widget (@xml/agent_home_widget_info); AgentHomeWidgetUpdater fills its views,
 * both on the launcher's updates and when AppEnvironment.refreshWidgets asks.
 */
class AgentHomeWidgetProvider : AppWidgetProvider() {
    /**
     * Called on each launcher update with the ids to refresh. The updater does all the view work.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        AgentHomeWidgetUpdater.update(context, appWidgetManager, appWidgetIds)
    }
}

/**
 * Builds the widget's labels from settings and the stored chats, without touching any views.
 */
fun buildAgentWidgetSnapshot(
    settings: AppSettingsSnapshot,
    conversations: List<Conversation>,
): AgentWidgetSnapshot {
    // Picks the most recently updated conversation; with an empty list it is null and the
    // placeholder title and preview are used.
    val featuredConversation = conversations.sortedByDescending(Conversation::updatedAt).firstOrNull()
    // Counts messages across every conversation, not only the featured one. An empty list gives "0
    // messages".
    val totalMessages = conversations.sumOf { conversation -> conversation.messages.size }
    // "Subscribed" takes precedence over "Signed in". A tier "pro" shows as "Pro", and no tier
    // shows as "Free". Daily usage of 3 out of 20 reads "Daily 3/20". sortedByDescending is
    // stable, so when updatedAt ties, the earliest conversation in the list is featured.
    return AgentWidgetSnapshot(
        statusLabel = when {
            settings.isSubscribed() -> "Subscribed"
            settings.isLoggedIn() -> "Signed in"
            else -> "Ready"
        },
        planLabel = settings.effectivePlanTier?.replaceFirstChar { char -> char.uppercaseChar() } ?: "Free",
        usageLabel = settings.usage?.daily?.let { usage -> "Daily ${usage.used}/${usage.max}" }
            ?: if (settings.isLoggedIn()) "Usage sync available" else "Sign in to sync usage",
        conversationTitle = featuredConversation?.displayTitle ?: "Start a new chat",
        preview = featuredConversation?.preview ?: "Spectrion for Android is ready.",
        messageCountLabel = "$totalMessages messages",
    )
}
