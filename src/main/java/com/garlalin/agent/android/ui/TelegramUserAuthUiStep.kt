/*
 * Six UI stages of Telegram user authentication, declared in ordinal order.
 */
package com.garlalin.agent.android.ui

enum class TelegramUserAuthUiStep {
    IDLE,
    QR,
    PHONE,
    CODE,
    TWO_FA,
    CONNECTED,
}
