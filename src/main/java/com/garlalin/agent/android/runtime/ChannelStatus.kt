/*
 * The four connection states a channel can report, including an error state.
 */
package com.garlalin.agent.android.runtime

enum class ChannelStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
}
