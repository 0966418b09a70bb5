/*
 * Names four possible targets; declaration order fixes each one's ordinal.
 */
package com.garlalin.agent.android.runtime

enum class ProactiveTarget {
    ACTIVE_CHAT,
    DEDICATED,
    LAST_ACTIVE,
    NEW_CHAT,
}
