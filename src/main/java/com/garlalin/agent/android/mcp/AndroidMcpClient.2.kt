package com.garlalin.agent.android.mcp

import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored and lenient parsing is on, so extra or loosely formatted server fields
 * do not fail decoding.
 */
internal val MCP_JSON = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

internal val MCP_PROTOCOL_VERSIONS = listOf("2025-03-26", "2024-11-05")

private const val MCP_MAX_RESULT_CHARS = 100_000

internal val MCP_RETRY_DELAYS_MS = listOf(1_000L, 2_000L, 4_000L)
