/*
 * Exception signalling that a server TTS call needs the user logged in.
 */
package com.garlalin.agent.android.tools

internal class TtsAuthRequiredException : IllegalStateException(
    "Requires authentication. Please log in.",
)
