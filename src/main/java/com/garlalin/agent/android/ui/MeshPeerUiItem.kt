/*
 * Immutable display data for one peer, where only lastSeenAt may be null and it defaults to null.
 */
package com.garlalin.agent.android.ui

data class MeshPeerUiItem(
    val deviceId: String,
    val deviceName: String,
    val deviceType: String,
    val isOnline: Boolean,
    val remoteToolCount: Int,
    val lastSeenAt: String? = null,
)
