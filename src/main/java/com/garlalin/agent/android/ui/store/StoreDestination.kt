/*
 * Fixes the three Store sub-pages as distinct constants to choose between.
 */
package com.garlalin.agent.android.ui.store

/**
 * Store 子页面
 */
enum class StoreDestination {
    PLUGINS, COMMUNITY, CAPABILITIES
}
