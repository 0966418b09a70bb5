/*
 * Declares suspend operations that take a server base URL and an auth token, and each returns a
 * Result. For a registered channel they list chats and read a chat's messages. For a Telegram user
 * account they check status, list chats, read messages, mark a chat read and download one
 * message's media.
 */
package com.garlalin.agent.android.tools

interface ChannelReadService {
    suspend fun listRegisteredChannelChats(
        baseUrl: String,
        authToken: String,
        channelId: String,
        limit: Int
    ): Result<List<ChannelChat>>

    suspend fun readRegisteredChannelMessages(
        baseUrl: String,
        authToken: String,
        channelId: String,
        chatId: String,
        limit: Int
    ): Result<List<ChannelMessage>>

    suspend fun getTelegramUserStatus(
        baseUrl: String,
        authToken: String
    ): Result<ChannelConnectionStatus>

    suspend fun listTelegramUserChats(
        baseUrl: String,
        authToken: String,
        limit: Int
    ): Result<List<ChannelChat>>

    suspend fun readTelegramUserMessages(
        baseUrl: String,
        authToken: String,
        chatId: String,
        limit: Int
    ): Result<List<ChannelMessage>>

    suspend fun markTelegramUserChatRead(
        baseUrl: String,
        authToken: String,
        chatId: String
    ): Result<Unit>

    suspend fun downloadTelegramUserMedia(
        baseUrl: String,
        authToken: String,
        chatId: String,
        messageId: String
    ): Result<DownloadedChannelMedia>
}
