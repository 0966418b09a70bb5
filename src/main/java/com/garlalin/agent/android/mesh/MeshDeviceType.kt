/*
 * Lists the kinds of mesh peer, each serialized under a lowercase name, and maps every kind to a
 * wire string, a label, an icon, a numeric execution priority and a desktop-like flag;
 * fromWireName turns a wire string back into a kind.
 */
package com.garlalin.agent.android.mesh

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshDeviceType {
    @SerialName("iphone")
    IPHONE,

    @SerialName("ipad")
    IPAD,

    @SerialName("mac")
    MAC,

    @SerialName("desktop")
    DESKTOP,

    @SerialName("windows")
    WINDOWS,

    @SerialName("linux")
    LINUX,

    @SerialName("cli")
    CLI,

    @SerialName("unknown")
    UNKNOWN;

    val wireName: String
        get() = when (this) {
            IPHONE -> "iphone"
            IPAD -> "ipad"
            MAC -> "mac"
            DESKTOP -> "desktop"
            WINDOWS -> "windows"
            LINUX -> "linux"
            CLI -> "cli"
            UNKNOWN -> "unknown"
        }

    val displayName: String
        get() = when (this) {
            IPHONE -> "Phone"
            IPAD -> "Tablet"
            MAC -> "Mac"
            DESKTOP -> "Desktop"
            WINDOWS -> "Windows"
            LINUX -> "Linux"
            CLI -> "CLI Server"
            UNKNOWN -> "Device"
        }

    val emoji: String
        get() = when (this) {
            IPHONE, IPAD, UNKNOWN -> "📱"
            MAC -> "💻"
            DESKTOP, CLI -> "🖥️"
            WINDOWS -> "🪟"
            LINUX -> "🐧"
        }

    /**
     * Ranks span 10 (UNKNOWN) to 100 (CLI); MAC and DESKTOP tie at 70, above WINDOWS at 60.
     */
    val executionPriority: Int
        get() = when (this) {
            IPHONE -> 20
            IPAD -> 30
            MAC, DESKTOP -> 70
            WINDOWS -> 60
            LINUX -> 90
            CLI -> 100
            UNKNOWN -> 10
        }

    val isDesktopLike: Boolean
        get() = this in setOf(MAC, DESKTOP, WINDOWS, LINUX, CLI)

    companion object {
        fun fromWireName(value: String?): MeshDeviceType {
            // Null or unmatched input, including a different case such as "Mac", yields UNKNOWN.
            return entries.firstOrNull { it.wireName == value } ?: UNKNOWN
        }
    }
}
