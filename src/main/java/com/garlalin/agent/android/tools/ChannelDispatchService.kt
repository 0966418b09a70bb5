/*
 * Sends text through a server at baseUrl, either to a registered channel or to a Telegram user
 * chat. Each send returns a Result holding a string on success.
 */
package com.garlalin.agent.android.tools

interface ChannelDispatchService {
    suspend fun sendMessage(
        baseUrl: String,
        authToken: String,
        channelId: String,
        message: String,
        recipientId: String? = null,
    ): Result<String>

    suspend fun sendTelegramUserMessage(
        baseUrl: String,
        authToken: String,
        chatId: String,
        message: String,
    ): Result<String> {
        // Implementations that don't override this fail every Telegram user send with
        // UnsupportedOperationException.
        return Result.failure(UnsupportedOperationException("Telegram user dispatch not implemented"))
    }
}
