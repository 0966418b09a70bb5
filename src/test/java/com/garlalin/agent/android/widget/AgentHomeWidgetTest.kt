/*
 * Checks that the home-screen widget shows the newest conversation's title after one chat turn.
 * The test first resets AppEnvironment's static state by reflection and places a widget, whose
 * update builds the environment. It then points the settings at the server from LlmStandIn.start
 * with an unexpired token and sends one message. It polls the repository for the reply, refreshes
 * the widgets and reads the title TextView.
 */
package com.garlalin.agent.android.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.garlalin.agent.android.R
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.runtime.AppEnvironment
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.LlmStandIn

@RunWith(RobolectricTestRunner::class)
class AgentHomeWidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Three unpadded base64url parts joined by dots: a "{}" header, a payload whose exp is the
     * current epoch second plus 3600, and the literal "sig". For example, at 5,000,000 ms the exp
     * is 5000 + 3600 = 8600, one hour ahead.
     */
    private val token = Base64.getUrlEncoder().withoutPadding().let { enc ->
        enc.encodeToString("{}".toByteArray()) + "." +
            enc.encodeToString("""{"exp":${System.currentTimeMillis() / 1000 + 3600}}""".toByteArray()) + ".sig"
    }

    @Test
    fun widgetShowsTheLatestConversationAfterATurn() = LlmStandIn.start(0, token, null).use { server ->
        // AppEnvironment outlives a test (one classloader): the previous graph is stopped and the
        // next initialize builds it for this test's files dir.
        val environment = AppEnvironment::class.java
        (environment.getDeclaredField("environmentScope").apply { isAccessible = true }.get(null) as CoroutineScope)
            .coroutineContext.cancelChildren()
        environment.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)

        // Placing the widget runs the provider's update, which initializes the environment.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = widgets.createWidget(AgentHomeWidgetProvider::class.java, R.layout.agent_home_widget)
        // Reads the widget's current rendered view on each call; the !! throws if the layout has
        // no view with that id.
        fun shown(id: Int) = widgets.getViewFor(widgetId).findViewById<TextView>(id)!!.text.toString()
        assertEquals("New Chat", shown(R.id.widget_conversation_title))

        AppEnvironment.settingsStore.update { it.copy(authToken = token, customServerUrl = server.baseUrl() + "/") }
        val chat = runBlocking {
            val created = AppEnvironment.repository.createConversation(Conversation())
            AppEnvironment.runtime.sendMessage(created.id, "Plan a weekend in Lisbon")
            created
        }
        // Polls every 50 ms for up to 20,000 ms until the conversation holds an assistant message
        // with non-blank text; on timeout, check throws IllegalStateException with the given
        // message.
        val deadline = System.currentTimeMillis() + 20_000
        while (AppEnvironment.repository.getConversation(chat.id)!!.messages.none { it.role == MessageRole.ASSISTANT && it.textContent.isNotBlank() }) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for the reply" }
            Thread.sleep(50)
        }
        // The widgets are refreshed explicitly after the reply, and the test then expects the
        // title to be the text of the message that was sent.
        AppEnvironment.refreshWidgets()

        assertEquals("Plan a weekend in Lisbon", shown(R.id.widget_conversation_title))
    }
}
