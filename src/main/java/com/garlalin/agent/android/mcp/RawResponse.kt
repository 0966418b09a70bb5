/*
 * Captures a status code, content type, body and optional session id.
 */
package com.garlalin.agent.android.mcp

internal data class RawResponse(
    val statusCode: Int,
    val contentType: String,
    val body: String,
    val sessionId: String?,
)
