/*
 * Gives each message role a fixed lowercase string, held in wireName.
 */
package com.garlalin.agent.android.core.model

enum class MessageRole(val wireName: String) {
    SYSTEM("system"),
    USER("user"),
    ASSISTANT("assistant"),
    TOOL("tool"),
}
