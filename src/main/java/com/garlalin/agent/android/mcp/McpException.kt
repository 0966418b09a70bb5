/*
 * Sealed exception hierarchy for connection failures, invalid responses and server errors; only
 * server errors carry a numeric code used to guess at a version mismatch.
 */
package com.garlalin.agent.android.mcp

import java.util.Locale

sealed class McpException private constructor(
    override val message: String,
) : Exception(message) {
    class Connection(message: String) : McpException(message)

    class InvalidResponse(message: String) : McpException(message)

    class Server(
        val code: Int,
        message: String,
    ) : McpException(message) {
        fun isLikelyVersionMismatch(): Boolean {
            // JSON-RPC parse / request / method / params errors and HTTP 400 / 406
            if (code in setOf(-32_700, -32_602, -32_601, -32_600, 400, 406)) {
                return true
            }

            // Codes outside the set, for example 500, fall through to a case-insensitive text
            // search.
            val normalized = message.lowercase(Locale.ROOT)
            return "version" in normalized || "protocol" in normalized || "unsupported" in normalized
        }
    }
}
