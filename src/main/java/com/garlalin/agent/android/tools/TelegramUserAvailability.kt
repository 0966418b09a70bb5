/*
 * Wraps a single flag saying whether Telegram user access is available.
 */
package com.garlalin.agent.android.tools

data class TelegramUserAvailability(
    val available: Boolean
)
