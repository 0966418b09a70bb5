/*
 * One configured messaging channel: type, name, flags, credentials and creation time.
 */
package com.garlalin.agent.android.state

import java.time.Instant
import java.util.UUID

/**
 * The id and createdAt defaults are computed on each construction; copy() keeps the existing
 * values.
 */
data class AndroidChannelConfig(
    val id: String = UUID.randomUUID().toString(),
    val type: AndroidChannelType,
    val name: String,
    val isEnabled: Boolean = true,
    val autoConnect: Boolean = true,
    val credentials: Map<String, String> = emptyMap(),
    val createdAt: String = Instant.now().toString(),
)
