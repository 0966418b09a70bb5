package com.garlalin.agent.android.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garlalin.agent.android.TestHostActivity
import com.garlalin.agent.android.a2ui.A2UiEvent
import com.garlalin.agent.android.a2ui.A2UiEventBus
import com.garlalin.agent.android.mesh.MeshDeviceType
import com.garlalin.agent.android.mesh.MeshPeerInfo
import com.garlalin.agent.android.runtime.ApprovalManager
import com.garlalin.agent.android.state.AndroidChannelType
import com.garlalin.agent.android.tools.AndroidToolExecutor
import com.garlalin.agent.android.tools.RenderUiTool
import com.garlalin.agent.android.tools.ToolCatalog
import com.garlalin.agent.android.tools.call
import com.garlalin.agent.android.ui.extensions.CredentialUi
import com.garlalin.agent.android.ui.extensions.ExtensionsHubView
import com.garlalin.agent.android.ui.extensions.McpServersView
import com.garlalin.agent.android.ui.settings.McpServerUiState
import com.garlalin.agent.android.ui.store.StoreView
import com.garlalin.agent.android.ui.theme.AgentTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentSurfacesTest {
    @get:Rule
    val compose = createAndroidComposeRule<TestHostActivity>()

    @Test
    fun renderUiCanvasShowsTheTreeAndAFormSubmitReachesTheEventBus() {
        val spec = """{"type":"form","id":"booking","action":"book","title":"Book a table","children":[
            {"type":"input","id":"name","label":"Name"},{"type":"md","content":"## Tonight"}]}"""
        val canvas = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(RenderUiTool()))
            .call("render_ui", """{"spec":${kotlinx.serialization.json.JsonPrimitive(spec)}}""").canvas!!
        val events = mutableListOf<A2UiEvent>()
        val scope = CoroutineScope(Dispatchers.Unconfined).apply { launch { A2UiEventBus.events.collect { events += it } } }
        compose.setContent { AgentTheme { A2UiCanvas(canvas) } }

        compose.onNodeWithText("Book a table").assertExists()
        compose.onNodeWithText("Tonight").assertExists()
        compose.onNodeWithTag("a2ui-field-name").performTextInput("Ada")
        compose.onNodeWithTag("a2ui-submit-booking").performClick()
        compose.waitUntil { events.isNotEmpty() }
        scope.cancel()
        assertEquals(A2UiEvent("book", "booking", null, """{"name":"Ada"}"""), events.single())
    }

    @Test
    fun denyingTheApprovalPromptStopsTheToolCall() {
        val manager = ApprovalManager(compose.activity.getSharedPreferences("approvals", Context.MODE_PRIVATE))
        val request = manager.requestApproval("send_sms", """{"to":"+100","text":"hi"}""", "main")
        compose.setContent {
            AgentTheme { ToolApprovalDialog(request, manager.getAutoApproveRules(), { manager.approve(request.id, it) }, { manager.deny(request.id) }, manager::removeAutoApproveRule) }
        }
        compose.onNodeWithText("""{"to":"+100","text":"hi"}""").assertExists()
        compose.onNodeWithTag("approval-deny").performClick()
        assertTrue(manager.getPendingRequests().isEmpty())
        assertFalse(runBlocking { manager.waitForApproval(request.id) })
    }

    @Test
    fun meshSettingsShowThePairingAndPeersAndPasteFiresItsCallback() {
        var pasted = 0
        val state = MeshSettingsState(
            isPaired = true, pairingCode = "pair-payload-p1",
            peers = listOf(MeshPeerInfo("d2", "Desk PC", MeshDeviceType.DESKTOP, isOnline = true)),
        )
        compose.setContent { AgentTheme { MeshSettingsView(state, {}, {}, {}, {}, { pasted++ }, {}) } }
        compose.onNodeWithText("Desk PC").assertExists()
        compose.onNodeWithTag("mesh-paste-payload").performScrollTo().performClick()
        assertEquals(1, pasted)
    }

    @Test
    fun channelsConnectABotChannelAndOpenOneOfItsChats() {
        val connected = mutableListOf<Pair<AndroidChannelType, Map<String, String>>>()
        val opened = mutableListOf<String>()
        val state = ChannelSurfaceState(
            isConnected = true, activeBrowseSource = ChannelBrowseSource.CONFIGURED_CHANNEL,
            configuredChannels = listOf(ConfiguredChannelUiItem("c1", "Ops bot", "Telegram Bot", "Bot token configured", "Active")),
            chats = listOf(ChannelChatUiItem("42", "Ops room", "group", 2)),
        )
        compose.setContent {
            AgentTheme {
                ChannelSettingsView(
                    state, {}, {}, {}, {}, {}, {}, {}, {}, {}, onOpenChat = { opened += it }, onMarkRead = {},
                    onConnectChannel = { type, _, credentials -> connected += type to credentials }, onSetChannelEnabled = { _, _ -> }, onRemoveChannel = {},
                )
            }
        }
        compose.onNodeWithText("Telegram Bot").performClick()
        compose.onNodeWithTag("channel-field-bot_token").performScrollTo().performTextInput("123:abc")
        compose.onNodeWithTag("channel-connect").performScrollTo().performClick()
        assertEquals(listOf(AndroidChannelType.TELEGRAM to mapOf("bot_token" to "123:abc")), connected)
        compose.onNodeWithTag("channel-chat-42").performScrollTo().performClick()
        assertEquals(listOf("42"), opened)
    }

    @Test
    fun storeSearchesAndInstallsASkill() {
        val searches = mutableListOf<Pair<String, String>>()
        val installs = mutableListOf<MarketplaceInstallRequest>()
        val state = StoreSurfaceState(items = listOf(MarketplaceUiItem("s1", "Trip planner", "skill", "Plans trips", featured = true, category = "travel")))
        compose.setContent { AgentTheme { StoreView(state, { q, t -> searches += q to t }, { installs += it }, {}, {}, {}, {}) } }
        compose.onNodeWithTag("store-search").performTextInput("trip")
        compose.onNodeWithTag("store-search").performImeAction()
        compose.onNodeWithTag("store-type-skill").performClick()
        assertEquals(listOf("trip" to "all", "trip" to "skill"), searches)
        compose.onNodeWithTag("store-install-s1").performClick()
        assertEquals(listOf(MarketplaceInstallRequest(state.items.single())), installs)
    }

    @Test
    fun extensionsHubListsMcpServersAndOpensAddMcp() {
        var addMcp = 0
        val servers = listOf(McpServerUiState("weather", "http://127.0.0.1:8091/mcp", isConnected = true, toolCount = 2, hasCredentials = false))
        compose.setContent {
            AgentTheme { ExtensionsHubView(0, 0, 1, {}, servers, 0, { addMcp++ }, {}, listOf(CredentialUi("weather", "Weather", 1)), {}, {}, 0, emptyList()) }
        }
        compose.onNodeWithTag("extensions-connections-tab").performClick()
        compose.onNodeWithText("weather").assertExists()
        compose.onNodeWithTag("extensions-add-mcp").performClick()
        assertEquals(1, addMcp)
    }

    @Test
    fun mcpServersViewAddsAServerByNameAndUrl() {
        val added = mutableListOf<Pair<String, String>>()
        compose.setContent { AgentTheme { McpServersView(emptyList(), { name, url -> added += name to url }, {}) } }
        compose.onNodeWithTag("mcp-name").performTextInput("weather")
        compose.onNodeWithTag("mcp-url").performTextInput("http://127.0.0.1:8091/mcp")
        compose.onNodeWithTag("mcp-add").performClick()
        assertEquals(listOf("weather" to "http://127.0.0.1:8091/mcp"), added)
    }
}
