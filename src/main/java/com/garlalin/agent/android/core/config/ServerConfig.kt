/*
 * The default selectedRegion "us" is a key of servers, and primaryServerHost equals that key's
 * host. customUrl starts as null.
 */
package com.garlalin.agent.android.core.config

data class ServerConfig(
    val primaryServerHost: String = "us.server.example",
    val selectedRegion: String = "us",
    val customUrl: String? = null,
    val servers: Map<String, String> = mapOf(
        "us" to "us.server.example",
        "ru" to "ru.server.example",
    ),
)
