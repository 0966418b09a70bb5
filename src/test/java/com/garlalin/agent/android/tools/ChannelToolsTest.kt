/*
 * Exercises Telegram sign-in through OkHttpChannelSettingsService and the read_channel_messages
 * and send_message tools of an AndroidToolExecutor, with ServerStandIn's channels behind them.
 * executor() builds a settings store holding the account token and server URL, plus one channel
 * registry. Both tools share that registry, so a bot added to it is known to both. Sign-in calls
 * return Result values, while tool calls return text results that the tests compare word for word.
 * The last test points the bot service at LocalHttp instead, to check the requests the bot API
 * receives.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.account.OkHttpAuthSessionApi
import com.garlalin.agent.android.state.AndroidChannelConfig
import com.garlalin.agent.android.state.AndroidChannelType
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import com.garlalin.agent.android.state.JsonFileChannelRegistryStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ServerStandIn

/** Relay sign-in, read_channel_messages and send_message against the server stand-in's channels, reached through the custom server URL. */
@RunWith(RobolectricTestRunner::class)
class ChannelToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val server = ServerStandIn.start(0)
    private val channels = server.channels()
    private val baseUrl = server.baseUrl()
    /**
     * Registering an account gives the token that every sign-in call and the settings store use.
     */
    private val token = runBlocking { OkHttpAuthSessionApi({ baseUrl }).register("ada@example.org", "pw").token }
    private val signIn = OkHttpChannelSettingsService()

    @After
    fun stop() = server.close()

    /**
     * bot defaults to a service with its own default base URL; the last test passes one aimed at
     * LocalHttp.
     */
    private fun executor(bot: TelegramBotService = OkHttpTelegramBotService()): Pair<AndroidToolExecutor, JsonFileChannelRegistryStore> {
        val settings = JsonFileAppSettingsStore(tmp.root.resolve("settings.json"))
        // The tools read the token and the server URL from this store.
        settings.update { it.copy(authToken = token, customServerUrl = baseUrl) }
        val registry = JsonFileChannelRegistryStore(tmp.root.resolve("data/channels.json"))
        return AndroidToolExecutor.withBuiltIns(
            ToolCatalog.default(),
            listOf(
                ReadChannelMessagesTool(settings, tmp.root.resolve("Channels"), registry),
                MessagingTool(NoOpIntentLauncher(), bot, settings, registry),
            ),
        ) to registry
    }

    @Test
    fun relaySignInThenChatsAreListedReadAnsweredAndMarkedReadAndABotChannelsHistoryIsRead() {
        channels.telegramPassword("+1 555 000 1234", "hunter2")
        runBlocking {
            // The relay sign-in runs in order: availability, phone number, code, then the two-step
            // password that the code step asks for.
            assertTrue(signIn.getTelegramUserAvailability(baseUrl, token).getOrThrow().available)
            signIn.startTelegramUserPhoneAuth(baseUrl, token, "+15550001234").getOrThrow()
            assertEquals(TelegramUserAuthProgress(requires2FA = true), signIn.submitTelegramUserCode(baseUrl, token, "01234").getOrThrow())
            signIn.submitTelegramUserPassword(baseUrl, token, "hunter2").getOrThrow()
        }
        val (executor, registry) = executor()
        fun read(arguments: String) = executor.call("read_channel_messages", arguments).ok()

        // The unread count appears only on the chat that has unread messages.
        assertEquals(
            "Found 3 chats:\n\n• Ada Lovelace (id: 102, private) [2 unread]\n• Stand-in group (id: -105, group)\n• Saved Messages (id: 100, private)",
            read("""{"action":"list_chats"}"""),
        )
        assertEquals(
            "Message sent via Telegram account relay (107). (Telegram account)",
            executor.call("send_message", """{"platform":"telegram","recipient":"102","message":"On my way"}""").ok(),
        )
        val messages = read("""{"action":"read_messages","chat_id":"102"}""").lines()
        assertEquals("Last 3 messages:", messages.first())
        // The last line is the reply just sent, marked → and signed with the account's number.
        assertTrue(messages.last(), messages.last().startsWith("→ [") && messages.last().endsWith("] +15550001234: On my way"))
        // An attachment is shown after 📎 with its kind, name, size and message id.
        assertTrue(read("""{"action":"read_messages","chat_id":"-105"}""").endsWith("Grace Hopper: Our team photo 📎[photo team.png 26 B msgId:106]"))
        assertEquals("Chat 102 marked as read.", read("""{"action":"mark_read","chat_id":"102"}"""))
        // After mark_read the unread suffix is gone, so the chat's line ends right after ")".
        assertTrue(read("""{"action":"list_chats"}""").contains("• Ada Lovelace (id: 102, private)\n"))

        val bot = AndroidChannelConfig(type = AndroidChannelType.TELEGRAM, name = "Shop bot", credentials = mapOf("bot_token" to "123:abc"))
        registry.upsertConfig(bot)
        // Registering the bot with the server returns the config's own id.
        assertEquals(bot.id, runBlocking { signIn.registerChannel(baseUrl, token, registry.snapshot().deviceId, bot) }.getOrThrow())
        channels.deliver(bot.id, "555", "Grace", "Do you ship abroad?")
        // The channel field picks the registered bot by its name instead of the relay account.
        executor.call("send_message", """{"platform":"telegram","channel":"Shop bot","recipient":"555","message":"Yes, worldwide"}""").ok()
        assertEquals("Known chats (1):\n\n• Grace (id: 555, type: private)", read("""{"action":"list_chats","channel_type":"telegram_bot"}"""))
        val history = read("""{"action":"read_messages","channel_type":"telegram_bot","chat_id":"555"}""").lines()
        // The two message lines are at indices 2 and 3: the incoming question marked ← and the
        // bot's reply marked →.
        assertEquals(4, history.size)
        assertTrue(history.joinToString("\n"), history[2].matches(Regex("← \\[.+] Grace: Do you ship abroad\\?")) && history[3].matches(Regex("→ \\[.+] Shop bot: Yes, worldwide")))
    }

    @Test
    fun signInMistakesAndUnknownChatsComeBackWithTheServersReason() {
        runBlocking {
            // Failures carry the server's reason as the exception message.
            assertEquals("Invalid phone number", signIn.startTelegramUserPhoneAuth(baseUrl, token, "12").exceptionOrNull()?.message)
            signIn.startTelegramUserPhoneAuth(baseUrl, token, "+15550009999").getOrThrow()
            assertEquals("Invalid code", signIn.submitTelegramUserCode(baseUrl, token, "12345").exceptionOrNull()?.message)
            // No password was set for this number, so the right code connects at once without
            // requires2FA.
            assertEquals(TelegramUserAuthProgress(connected = true), signIn.submitTelegramUserCode(baseUrl, token, "09999").getOrThrow())
        }
        val (executor, _) = executor()
        val unknown = executor.call("read_channel_messages", """{"action":"read_messages","chat_id":"404"}""")
        // An unknown chat comes back as an error result, not a thrown exception.
        assertEquals(true to "Failed to read messages: Chat not found", unknown.isError to unknown.content)
        runBlocking { signIn.disconnectTelegramUser(baseUrl, token).getOrThrow() }
        // After the disconnect, no relay account or bot is left to read from.
        assertEquals(
            "No Telegram channel connected. Connect telegram_user or register a Telegram bot first.",
            executor.call("read_channel_messages", """{"action":"list_chats"}""").content,
        )
    }

    @Test
    fun aBotTokenGivenInTheCallSendsAndReactsThroughTheBotApi() = LocalHttp { line, _ ->
        (200 to """{"ok":true}""").takeIf { line.startsWith("POST /bot123:abc/") }
    }.use { api ->
        val bot = OkHttpTelegramBotService(baseUrl = api.url)
        val (executor, _) = executor(bot)
        assertEquals(
            "Message sent to Telegram chat 555",
            executor.call("send_message", """{"platform":"telegram","bot_token":"123:abc","recipient":"555","message":"Hi"}""").ok(),
        )
        executor.call("send_message", """{"platform":"telegram","bot_token":"123:abc","recipient":"555","message":"-","reaction_emoji":"👍","message_id":"7"}""").ok()
        // A reaction call sends the emoji in a reaction array, which ends the last request body.
        assertTrue(api.requests.last(), api.requests.last().endsWith(""""reaction":[{"type":"emoji","emoji":"👍"}]}"""))
        // A keyboard that is not JSON is a failed send, not a thrown error.
        assertTrue(runBlocking { bot.sendMessage("123:abc", "555", "Hi", "[[{", null) }.isFailure)
    }
}
