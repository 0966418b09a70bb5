/*
 * Pairs a device id with its channel configs; leaving out deviceId makes a new random UUID on each
 * construction.
 */
package com.garlalin.agent.android.state

import java.util.UUID

data class ChannelRegistrySnapshot(
    val deviceId: String = UUID.randomUUID().toString(),
    val configs: List<AndroidChannelConfig> = emptyList(),
)
