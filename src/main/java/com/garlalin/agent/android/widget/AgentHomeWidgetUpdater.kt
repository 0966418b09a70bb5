/*
 * Pushes the app's current state onto every placed copy of the home-screen widget. refresh looks
 * up the widget ids registered for AgentHomeWidgetProvider and stops early when there are none.
 * update initializes AppEnvironment and builds one snapshot from the settings and conversations.
 * It then renders RemoteViews for each id, binding the snapshot text and three click targets that
 * start MainActivity with different actions.
 */
package com.garlalin.agent.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.garlalin.agent.android.MainActivity
import com.garlalin.agent.android.R
import com.garlalin.agent.android.runtime.AppEnvironment

object AgentHomeWidgetUpdater {
    fun refresh(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, AgentHomeWidgetProvider::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
        if (widgetIds.isEmpty()) {
            return
        }
        update(context, appWidgetManager, widgetIds)
    }

    fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Runs before settingsStore and repository are read, so both are set up first; it is
        // passed filesDir and the application context rather than the caller's context.
        AppEnvironment.initialize(context.filesDir, context.applicationContext)
        val snapshot = buildAgentWidgetSnapshot(
            settings = AppEnvironment.settingsStore.snapshot(),
            conversations = AppEnvironment.repository.snapshotConversations(),
        )
        // A new RemoteViews is built for each id from the same snapshot, so every widget instance
        // shows identical content.
        appWidgetIds.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context, snapshot))
        }
    }

    private fun buildRemoteViews(context: Context, snapshot: AgentWidgetSnapshot): RemoteViews {
        val packageName = context.packageName
        return RemoteViews(packageName, R.layout.agent_home_widget).apply {
            setTextViewText(R.id.widget_status, snapshot.statusLabel)
            setTextViewText(R.id.widget_plan, snapshot.planLabel)
            setTextViewText(R.id.widget_usage, snapshot.usageLabel)
            setTextViewText(R.id.widget_conversation_title, snapshot.conversationTitle)
            setTextViewText(R.id.widget_preview, snapshot.preview)
            setTextViewText(R.id.widget_message_count, snapshot.messageCountLabel)
            // A tap on the widget body sends ACTION_MAIN, while the two buttons below pass their
            // own custom action strings.
            setOnClickPendingIntent(R.id.widget_root, launchIntent(context, Intent.ACTION_MAIN))
            setOnClickPendingIntent(
                R.id.widget_new_chat,
                launchIntent(context, "com.garlalin.agent.android.action.NEW_CHAT"),
            )
            setOnClickPendingIntent(
                R.id.widget_settings,
                launchIntent(context, "com.garlalin.agent.android.action.OPEN_SETTINGS"),
            )
        }
    }

    private fun launchIntent(context: Context, action: String): PendingIntent {
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP reuses an
        // existing MainActivity by clearing activities above it.
        val intent = Intent(context, MainActivity::class.java)
            .setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is derived from the action so each button keeps its own PendingIntent.
        return PendingIntent.getActivity(
            context,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
