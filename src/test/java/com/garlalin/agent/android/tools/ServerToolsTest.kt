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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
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
import standin.ServerStandIn

/** Tools that call the app's server, pointed at a local one through the custom server URL setting. */
@RunWith(RobolectricTestRunner::class)
class ServerToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private var pending = ""
    private val server = LocalHttp { line, _ ->
        when {
            line == "POST /v1/channels/send" -> 200 to """{"messageId":"m-7"}"""
            line.startsWith("GET /v1/channels/pending/") -> 200 to pending
            else -> null
        }
    }

    @After
    fun stopServer() = server.close()

    /** The JSON body the server got with [line]. */
    private fun sent(line: String) = Json.parseToJsonElement(server.requests.single { it.startsWith("$line ") }.removePrefix("$line ")).jsonObject

    private fun settings(tier: String, url: String = server.url, token: String = "tok") = JsonFileAppSettingsStore(tmp.root.resolve("settings.json")).apply {
        update {
            it.copy(authToken = token, customServerUrl = url, subscription = SubscriptionSnapshot(SubscriptionStatus.ACTIVE, tier = tier))
        }
    }

    @Test
    fun remoteCliDeploysAndListsInstancesOnlyOnTheUltraPlan() = ServerStandIn.start(0).use { cli ->
        val token = runBlocking { com.garlalin.agent.android.account.OkHttpAuthSessionApi({ cli.baseUrl() }).register("ada@example.org", "pw").token }
        val savedPeers = mutableListOf<String>()
        val deployConfig = MeshCliDeployConfig("mesh-1", "cli-dev", "phone", "Pixel", MeshDeviceType.IPHONE, "a2V5", JsonObject(mapOf("meshId" to JsonPrimitive("mesh-1"))))
        val mesh = object : MeshGateway by NoOpMeshGateway() {
            override fun createCliDeployConfig(instanceName: String) = deployConfig
            override suspend fun saveCliPeer(deployConfig: MeshCliDeployConfig, instanceName: String) { savedPeers += instanceName }
        }
        val deploy = """{"action":"deploy","host":"10.0.0.5","ssh_key":"KEY","name":"build-box"}"""
        val free = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(RemoteCliTool(settings("free", cli.baseUrl(), token), mesh)))
        assertTrue(free.call("remote_cli", deploy).content.contains("requires Ultra"))
        assertEquals(1, cli.requests.size)

        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(RemoteCliTool(settings("ultra", cli.baseUrl(), token), mesh)))
        val id = Regex("cli-\\w+").find(executor.call("remote_cli", deploy).ok())!!.value
        val deployed = Json.parseToJsonElement(cli.requests.single { it.startsWith("POST /v1/cli/deploy ") }.substringAfter(' ').substringAfter(' ')).jsonObject
        assertEquals("key", deployed.string("authMethod"))
        assertEquals(cli.baseUrl().removePrefix("http://"), deployed.string("serverUrl"))
        assertEquals(deployConfig.cliConfig, deployed["meshConfig"])
        assertEquals(listOf("build-box"), savedPeers)
        assertTrue(executor.call("remote_cli", """{"action":"list"}""").ok().contains("build-box ($id)\n  created: "))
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
        val sentMessage = sent("POST /v1/channels/send")
        assertEquals(listOf(channel.id, "Build is green", "general"), listOf("channelId", "text", "recipientId").map { sentMessage.string(it) })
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
        assertEquals("GET /v1/channels/pending/${registry.snapshot().deviceId}", server.requests.single())
        val conversation = repository.snapshotConversations().single()
        assertEquals("Channel: Ana", conversation.title)
        assertEquals(listOf(conversation.id to "Hello", conversation.id to "Subject: Invoice\n\nAttached"), turns)
        repository.close()
    }
}
