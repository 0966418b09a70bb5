package com.garlalin.agent.android.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/**
 * The home-screen widget (@xml/agent_home_widget_info); AgentHomeWidgetUpdater fills its views,
 * both on the launcher's updates and when AppEnvironment.refreshWidgets asks.
 */
class AgentHomeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        AgentHomeWidgetUpdater.update(context, appWidgetManager, appWidgetIds)
    }
}
