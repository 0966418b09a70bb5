/*
 * Sends Telegram bot messages, optionally with inline-keyboard JSON or a thread id, and sets
 * reactions; both calls return a string Result.
 */
package com.garlalin.agent.android.tools

interface TelegramBotService {
    suspend fun sendMessage(
        token: String,
        chatId: String,
        message: String,
        inlineKeyboardJson: String? = null,
        threadId: String? = null
    ): Result<String>

    suspend fun setReaction(
        token: String,
        chatId: String,
        messageId: String,
        emoji: String
    ): Result<String>
}
