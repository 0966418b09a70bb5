/*
 * IllegalStateException carrying the status code and message of a failed transcription gateway
 * response.
 */
package com.garlalin.agent.android.tools

internal class SttGatewayException(
    val statusCode: Int,
    message: String,
) : IllegalStateException(message)
