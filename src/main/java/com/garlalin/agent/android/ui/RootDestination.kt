/*
 * Lists the two top-level destinations the app can show: chat and settings.
 */
package com.garlalin.agent.android.ui

enum class RootDestination {
    CHAT,
    SETTINGS,
}
