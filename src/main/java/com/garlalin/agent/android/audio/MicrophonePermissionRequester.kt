/*
 * Suspending microphone permission request that answers granted, denied, or null for no decision.
 */
package com.garlalin.agent.android.audio

interface MicrophonePermissionRequester {
    suspend fun requestPermission(): Boolean?
}
