/*
 * Names the channel source being browsed: the Telegram user relay or a configured channel.
 */
package com.garlalin.agent.android.ui

enum class ChannelBrowseSource {
    TELEGRAM_USER,
    CONFIGURED_CHANNEL,
}
