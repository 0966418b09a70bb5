/*
 * Fixed-message IllegalStateException signalling that transcription needs a signed-in user.
 */
package com.garlalin.agent.android.tools

internal class SttAuthRequiredException : IllegalStateException(
    "Not authenticated. Please log in to use transcription.",
)
