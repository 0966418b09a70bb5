/*
 * Tests the tools that call the server by starting ServerStandIn on a free port, registering an
 * account over OkHttpAuthSessionApi to get a token, and storing that token and the server URL in
 * the settings the tools read. The remote CLI test checks the plan gate, the body of the deploy
 * request and the instance listing. The inbox test checks which pending messages become agent
 * turns and in which conversation. The mesh gateway and agent runtime fakes only record what they
 * receive.
 */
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

    /**
     * Every call updates the same settings.json with the token, the custom server URL and an
     * active subscription of the given tier, and the returned store is what the tool reads.
     */
    private fun settings(tier: String, url: String, token: String) = JsonFileAppSettingsStore(tmp.root.resolve("settings.json")).apply {
        update {
            it.copy(authToken = token, customServerUrl = url, subscription = SubscriptionSnapshot(SubscriptionStatus.ACTIVE, tier = tier))
        }
    }

    @Test
    fun remoteCliDeploysAndListsInstancesOnlyOnTheUltraPlan() = ServerStandIn.start(0).use { cli ->
        val token = runBlocking { com.garlalin.agent.android.account.OkHttpAuthSessionApi({ cli.baseUrl() }).register("ada@example.org", "pw").token }
        val savedPeers = mutableListOf<String>()
        // The last argument is the CLI config that the deploy request has to carry unchanged.
        val deployConfig = MeshCliDeployConfig("mesh-1", "cli-dev", "phone", "Pixel", MeshDeviceType.IPHONE, "a2V5", JsonObject(mapOf("meshId" to JsonPrimitive("mesh-1"))))
        val mesh = object : MeshGateway by NoOpMeshGateway() {
            // Both overrides ignore their inputs, except that the second records the instance name
            // it was asked to save.
            override fun createCliDeployConfig(instanceName: String) = deployConfig
            override suspend fun saveCliPeer(deployConfig: MeshCliDeployConfig, instanceName: String) { savedPeers += instanceName }
        }
        val deploy = """{"action":"deploy","host":"10.0.0.5","ssh_key":"KEY","name":"build-box"}"""
        val free = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(RemoteCliTool(settings("free", cli.baseUrl(), token), mesh)))
        // On the free tier the deploy is refused before any request is made, so the server has
        // still seen only the registration.
        assertTrue(free.call("remote_cli", deploy).content.contains("requires Ultra"))
        assertEquals(1, cli.requests.size)

        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(RemoteCliTool(settings("ultra", cli.baseUrl(), token), mesh)))
        // The instance id is taken from the deploy reply as cli- followed by word characters.
        val id = Regex("cli-\\w+").find(executor.call("remote_cli", deploy).ok())!!.value
        // Requests are logged as method, path and body separated by spaces, so skipping past the
        // second space leaves the JSON body.
        val deployed = Json.parseToJsonElement(cli.requests.single { it.startsWith("POST /v1/cli/deploy ") }.substringAfter(' ').substringAfter(' ')).jsonObject
        // Passing an ssh_key argument makes the deploy use key authentication.
        assertEquals("key", deployed.string("authMethod"))
        assertEquals(cli.baseUrl().removePrefix("http://"), deployed.string("serverUrl"))
        assertEquals(deployConfig.cliConfig, deployed["meshConfig"])
        assertEquals(listOf("build-box"), savedPeers)
        // The listing shows each instance as name (id), with an indented created line beneath it.
        assertTrue(executor.call("remote_cli", """{"action":"list"}""").ok().contains("build-box ($id)\n  created: "))
        // The extra lambda throws on every use, so the listing cannot reach the server and must
        // fail with a fixed message rather than the exception text.
        val offline = RemoteCliTool(settings("ultra", cli.baseUrl(), token), mesh) { throw java.io.IOException("No network") }
        val failed = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(offline)).call("remote_cli", """{"action":"list"}""")
        assertEquals(true to "Failed to fetch instances.", failed.isError to failed.content)
    }

    @Test
    fun channelInboxPollTurnsPendingMessagesIntoTurnsOfOneConversationPerSender() = ServerStandIn.start(0).use { server ->
        val token = runBlocking { com.garlalin.agent.android.account.OkHttpAuthSessionApi({ server.baseUrl() }).register("ada@example.org", "pw").token }
        // The registry supplies the deviceId under which both channels are registered with the
        // server.
        val registry = JsonFileChannelRegistryStore(tmp.root.resolve("channels.json"))
        val channel = AndroidChannelConfig(type = AndroidChannelType.EMAIL, name = "Inbox").also(registry::upsertConfig)
        // Registered on the server by this device but no longer in its registry: its messages are not ours to answer.
        val dropped = AndroidChannelConfig(type = AndroidChannelType.EMAIL, name = "Old inbox")
        runBlocking {
            // Any registration failure surfaces through getOrThrow and fails the test.
            listOf(channel, dropped).forEach { OkHttpChannelSettingsService().registerChannel(server.baseUrl(), token, registry.snapshot().deviceId, it).getOrThrow() }
        }
        server.channels().deliver(channel.id, "ana@x", "Ana", "Hello")
        server.channels().deliver(dropped.id, "bob@x", "Bob", "Not for a channel of ours")
        server.channels().deliver(channel.id, "ana@x", "Ana", "Attached")
        // Conversations are stored in an SQLite file in the temporary folder, so each run starts
        // with none.
        val repository = SQLiteConversationRepository(tmp.root.resolve("conversations.db"))
        val turns = mutableListOf<Pair<String, String>>()
        // The runtime fake only records, in order, which conversation each text was sent to.
        val runtime = object : AgentRuntimeContract {
            override val runStates = MutableStateFlow(emptyMap<String, ConversationRunState>())
            override suspend fun sendMessage(conversationId: String, text: String): Message =
                textMessage(MessageRole.USER, text).also { turns += conversationId to text }
            override suspend fun abort(conversationId: String) = Unit
        }
        // The last argument supplies the token used for the poll requests.
        val sync = ChannelInboxSyncService(settings("free", server.baseUrl(), token), registry, repository, runtime, { token })
        // Three messages were delivered, but only the two for the registered channel are taken, so
        // the poll reports 2.
        assertEquals(2, runBlocking { sync.pollOnce() }.getOrThrow())
        val conversation = repository.snapshotConversations().single()
        // The conversation is named after the sender's display name, with a Channel: prefix.
        assertEquals("Channel: Ana", conversation.title)
        // Both messages from the one sender go to that single conversation as separate turns, in
        // delivery order.
        assertEquals(listOf(conversation.id to "Hello", conversation.id to "Attached"), turns)
        // The database is closed before the temporary folder is removed.
        repository.close()
    }
}
