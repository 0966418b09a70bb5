/*
 * Holds Telegram user sign-in state: connected, second factor required, optional QR URL.
 */
package com.garlalin.agent.android.tools

data class TelegramUserAuthProgress(
    val connected: Boolean = false,
    val requires2FA: Boolean = false,
    val qrUrl: String? = null
)
