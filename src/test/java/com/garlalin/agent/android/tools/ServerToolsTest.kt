package com.garlalin.agent.android.tools

import com.garlalin.agent.android.mesh.MeshCliDeployConfig
import com.garlalin.agent.android.mesh.MeshDeviceType
import com.garlalin.agent.android.mesh.MeshGateway
import com.garlalin.agent.android.mesh.NoOpMeshGateway
import com.garlalin.agent.android.state.AndroidChannelConfig
import com.garlalin.agent.android.state.AndroidChannelType
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import com.garlalin.agent.android.state.JsonFileChannelRegistryStore
import com.garlalin.agent.android.state.SubscriptionSnapshot
import com.garlalin.agent.android.state.SubscriptionStatus
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.model.textMessage
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRunState
import com.garlalin.agent.android.state.SQLiteConversationRepository
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tools that call the app's server, pointed at a local one through the custom server URL setting. */
@RunWith(RobolectricTestRunner::class)
class ServerToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** Requests the server got: "METHOD path" to the JSON body. */
    private val received = mutableMapOf<String, JsonObject>()
    private var pending = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val key = "${exchange.requestMethod} ${exchange.requestURI.path}"
            val body = exchange.requestBody.readBytes().decodeToString()
            received[key] = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
            val reply = when {
                exchange.requestHeaders.getFirst("Authorization") != "Bearer tok" -> """{"error":"Unauthorized"}"""
                key == "POST /v1/cli/deploy" -> """{"instance":{"id":"cli-42","name":"build-box"}}"""
                key == "GET /v1/cli/instances" -> """{"instances":[{"id":"cli-42","name":"build-box","online":true,"createdAt":"2026-12-01"}]}"""
                key == "POST /v1/channels/send" -> """{"messageId":"m-7"}"""
                key.startsWith("GET /v1/channels/pending/") -> pending
                else -> """{"error":"Not found"}"""
            }.encodeToByteArray()
            exchange.sendResponseHeaders(if (reply.decodeToString().contains("error")) 404 else 200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    private val serverUrl = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    private fun settings(tier: String) = JsonFileAppSettingsStore(tmp.root.resolve("settings.json")).apply {
        update {
            it.copy(authToken = "tok", customServerUrl = serverUrl, subscription = SubscriptionSnapshot(SubscriptionStatus.ACTIVE, tier = tier))
        }
    }

    @Test
    fun remoteCliDeploysAndListsInstancesOnlyOnTheUltraPlan() {
        val savedPeers = mutableListOf<String>()
        val deployConfig = MeshCliDeployConfig("mesh-1", "cli-dev", "phone", "Pixel", MeshDeviceType.IPHONE, "a2V5", JsonObject(mapOf("meshId" to JsonPrimitive("mesh-1"))))
        val mesh = object : MeshGateway by NoOpMeshGateway() {
            override fun createCliDeployConfig(instanceName: String) = deployConfig
            override suspend fun saveCliPeer(deployConfig: MeshCliDeployConfig, instanceName: String) { savedPeers += instanceName }
        }
        val deploy = """{"action":"deploy","host":"10.0.0.5","ssh_key":"KEY","name":"build-box"}"""
        val free = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(RemoteCliTool(settings("free"), mesh)))
        assertTrue(free.call("remote_cli", deploy).content.contains("requires Ultra"))
        assertTrue(received.isEmpty())

        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(RemoteCliTool(settings("ultra"), mesh)))
        assertTrue(executor.call("remote_cli", deploy).ok().contains("cli-42"))
        val sent = received.getValue("POST /v1/cli/deploy")
        assertEquals("key", sent.string("authMethod"))
        assertEquals("127.0.0.1:${server.address.port}", sent.string("serverUrl"))
        assertEquals(deployConfig.cliConfig, sent["meshConfig"])
        assertEquals(listOf("build-box"), savedPeers)
        assertTrue(executor.call("remote_cli", """{"action":"list"}""").ok().contains("build-box (cli-42)\n  created: 2026-12-01"))
    }

    @Test
    fun sendMessageGoesThroughAConfiguredChannel() {
        val registry = JsonFileChannelRegistryStore(tmp.root.resolve("channels.json"))
        val channel = AndroidChannelConfig(type = AndroidChannelType.DISCORD, name = "Team")
        registry.upsertConfig(channel)
        val launcher = object : IntentLauncher { override fun open(uri: String) = false }
        val tool = MessagingTool(launcher, OkHttpTelegramBotService(), settings("free"), registry)
        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(tool))
        val result = executor.call("send_message", """{"platform":"discord","recipient":"general","message":"Build is green"}""").ok()
        assertEquals("Message sent via configured channel (m-7). (Team)", result)
        val sent = received.getValue("POST /v1/channels/send")
        assertEquals(listOf(channel.id, "Build is green", "general"), listOf("channelId", "text", "recipientId").map { sent.string(it) })
    }

    @Test
    fun channelInboxPollTurnsPendingMessagesIntoTurnsOfOneConversationPerSender() = runBlocking {
        val registry = JsonFileChannelRegistryStore(tmp.root.resolve("channels.json"))
        val channel = AndroidChannelConfig(type = AndroidChannelType.EMAIL, name = "Inbox").also(registry::upsertConfig)
        pending = """{"messages":[{"id":"1","channel_id":"${channel.id}","sender_id":"ana@x","sender_name":"Ana","text":"Hello"},""" +
            """{"id":"2","channelId":"${channel.id}","senderId":"ana@x","senderName":"Ana","subject":"Invoice","text":"Attached"},""" +
            """{"id":"3","channelId":"unknown","senderId":"bob@x","text":"Not for a channel of ours"}]}"""
        val repository = SQLiteConversationRepository(tmp.root.resolve("conversations.db"))
        val turns = mutableListOf<Pair<String, String>>()
        val runtime = object : AgentRuntimeContract {
            override val runStates = MutableStateFlow(emptyMap<String, ConversationRunState>())
            override suspend fun sendMessage(conversationId: String, text: String): Message =
                textMessage(MessageRole.USER, text).also { turns += conversationId to text }
            override suspend fun abort(conversationId: String) = Unit
        }
        val sync = ChannelInboxSyncService(settings("free"), registry, repository, runtime, { "tok" })
        assertEquals(2, sync.pollOnce().getOrThrow())
        assertTrue("GET /v1/channels/pending/${registry.snapshot().deviceId}" in received)
        val conversation = repository.snapshotConversations().single()
        assertEquals("Channel: Ana", conversation.title)
        assertEquals(listOf(conversation.id to "Hello", conversation.id to "Subject: Invoice\n\nAttached"), turns)
        repository.close()
    }
}
