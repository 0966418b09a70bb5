/*
 * Synthesized audio bytes returned by speak, with an optional content type.
 */
package com.garlalin.agent.android.tools

data class ServerTtsResponse(
    val audioData: ByteArray,
    val contentType: String? = null,
)
