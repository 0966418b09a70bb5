/*
 * Text to synthesize, with optional voice id, emotion and language, each defaulting to null.
 */
package com.garlalin.agent.android.tools

data class ServerTtsRequest(
    val text: String,
    val voiceId: String? = null,
    val emotion: String? = null,
    val language: String? = null,
)
