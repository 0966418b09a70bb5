/*
 * Names the two scopes a drawer search can target.
 */
package com.garlalin.agent.android.ui

internal enum class DrawerSearchScope {
    CHATS,
    MESSAGES,
}
