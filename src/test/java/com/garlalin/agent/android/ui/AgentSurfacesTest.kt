package com.garlalin.agent.android.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.garlalin.agent.android.TestHostActivity
import com.garlalin.agent.android.a2ui.A2UiEvent
import com.garlalin.agent.android.a2ui.A2UiEventBus
import com.garlalin.agent.android.mesh.MeshDeviceType
import com.garlalin.agent.android.mesh.MeshPeerInfo
import com.garlalin.agent.android.runtime.ApprovalManager
import com.garlalin.agent.android.tools.AndroidToolExecutor
import com.garlalin.agent.android.tools.RenderUiTool
import com.garlalin.agent.android.tools.ToolCatalog
import com.garlalin.agent.android.tools.call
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
}
