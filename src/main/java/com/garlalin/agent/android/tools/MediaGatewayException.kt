/*
 * Reports a media gateway failure, with an optional numeric status code when known.
 */
package com.garlalin.agent.android.tools

class MediaGatewayException(
    message: String,
    val statusCode: Int? = null,
) : IllegalStateException(message)
