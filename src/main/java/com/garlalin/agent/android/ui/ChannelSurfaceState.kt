/*
 * Holds one immutable snapshot of the channel screen: connection flags, Telegram user sign-in
 * progress, configured channels, the active browse target with its chats and messages, and status
 * or error text.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.state.AndroidChannelTemplate
import com.garlalin.agent.android.state.defaultChannelTemplates

data class ChannelSurfaceState(
    val isLoading: Boolean = false,
    val isConnected: Boolean = false,
    val isTelegramUserAvailable: Boolean = false,
    val displayName: String? = null,
    val configuredChannels: List<ConfiguredChannelUiItem> = emptyList(),
    val templates: List<AndroidChannelTemplate> = defaultChannelTemplates(),
    val telegramUserAuthStep: TelegramUserAuthUiStep = TelegramUserAuthUiStep.IDLE,
    val telegramUserQrUrl: String? = null,
    val activeBrowseSource: ChannelBrowseSource? = null,
    val activeConfiguredChannelId: String? = null,
    val activeBrowseLabel: String? = null,
    val chats: List<ChannelChatUiItem> = emptyList(),
    val selectedChatId: String? = null,
    val messages: List<ChannelMessageUiItem> = emptyList(),
    val statusMessage: String? = null,
    val errorMessage: String? = null,
)
