/*
 * Channel kinds with their wire identifiers and user-facing labels.
 */
package com.garlalin.agent.android.state

enum class AndroidChannelType(val wireName: String, val displayName: String) {
    TELEGRAM("telegram", "Telegram Bot"),
    DISCORD("discord", "Discord"),
    SLACK("slack", "Slack"),
    WHATSAPP("whatsapp", "WhatsApp"),
    EMAIL("email", "Email");

    companion object {
        /**
         * Trims the input, then matches wireName exactly and case-sensitively; null or unknown
         * names return null.
         */
        fun fromWireName(value: String?): AndroidChannelType? = entries.firstOrNull { it.wireName == value?.trim() }
    }
}
