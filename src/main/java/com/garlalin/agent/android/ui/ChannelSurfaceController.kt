package com.garlalin.agent.android.ui

import com.garlalin.agent.android.state.AndroidChannelType

/**
 * Every call takes the previous state and returns the next one, so callers replace their state
 * only on success.
 */
interface ChannelSurfaceController {
    /**
     * With no argument, refresh starts from an empty default ChannelSurfaceState.
     */
    suspend fun refresh(previous: ChannelSurfaceState = ChannelSurfaceState()): Result<ChannelSurfaceState>
    suspend fun openChat(chatId: String, previous: ChannelSurfaceState): Result<ChannelSurfaceState>

    /**
     * Unlike the calls below, openChat and markRead have no default, so every implementation must
     * supply them.
     */
    suspend fun markRead(chatId: String, previous: ChannelSurfaceState): Result<ChannelSurfaceState>

    /** Start QR-code login for the Telegram user account. */
    suspend fun startTelegramUserQrAuth(previous: ChannelSurfaceState): Result<ChannelSurfaceState> = Result.failure(NotImplementedError("Telegram QR auth not implemented"))

    /** Check QR-code auth status. */
    suspend fun checkTelegramUserQrAuth(previous: ChannelSurfaceState): Result<ChannelSurfaceState> = Result.failure(NotImplementedError("Telegram QR auth not implemented"))

    /** Start phone-number login for the Telegram user account. */
    suspend fun startTelegramUserPhoneAuth(phone: String, previous: ChannelSurfaceState): Result<ChannelSurfaceState> = Result.failure(NotImplementedError("Telegram phone auth not implemented"))

    /** Submit the verification code for the Telegram user account. */
    suspend fun submitTelegramUserCode(code: String, previous: ChannelSurfaceState): Result<ChannelSurfaceState> = Result.failure(NotImplementedError("Telegram code auth not implemented"))

    /** Submit the 2FA password for the Telegram user account. */
    suspend fun submitTelegramUserPassword(password: String, previous: ChannelSurfaceState): Result<ChannelSurfaceState> = Result.failure(NotImplementedError("Telegram 2FA auth not implemented"))

    /** Disconnect the current Telegram user session. */
    suspend fun disconnectTelegramUser(previous: ChannelSurfaceState): Result<ChannelSurfaceState> = Result.failure(NotImplementedError("Telegram disconnect not implemented"))

    /** Open the Telegram relay for browsing. */
    suspend fun openTelegramRelay(previous: ChannelSurfaceState): Result<ChannelSurfaceState> = Result.failure(NotImplementedError("Telegram relay browse not implemented"))

    /** Connect a new configured channel. */
    suspend fun connectChannel(type: AndroidChannelType, name: String, credentials: Map<String, String>, previous: ChannelSurfaceState): Result<ChannelSurfaceState> = Result.failure(NotImplementedError("Channel connect not implemented"))

    /** Open a configured channel for browsing. */
    suspend fun openConfiguredChannel(channelId: String, previous: ChannelSurfaceState): Result<ChannelSurfaceState> = Result.failure(NotImplementedError("Configured channel browse not implemented"))

    /** Enable or disable a configured channel. */
    suspend fun setChannelEnabled(channelId: String, enabled: Boolean, previous: ChannelSurfaceState): Result<ChannelSurfaceState> = Result.failure(NotImplementedError("Channel toggle not implemented"))

    /** Disconnect a configured channel. */
    suspend fun disconnectChannel(channelId: String, previous: ChannelSurfaceState): Result<ChannelSurfaceState> = Result.failure(NotImplementedError("Channel disconnect not implemented"))
}
