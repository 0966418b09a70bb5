package com.garlalin.agent.android.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.garlalin.agent.android.core.config.ApiFormat
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.runtime.AppEnvironment
import org.junit.AfterClass
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.LlmStandIn

/**
 * A launch command through AppRootViewModel as the app builds it: AppEnvironment initialized as
 * MainActivity does, the view model from the default factory (its no-argument constructor), and
 * the LLM stand-in as the user's OpenAI-compatible provider.
 */
@RunWith(RobolectricTestRunner::class)
class AppRootViewModelTest {
    companion object {
        private const val KEY = "sk-standin"
        private lateinit var server: LlmStandIn

        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 takes any free port; the key and model given here must match what
            // useStandInProvider saves.
            server = LlmStandIn.start(0, KEY, listOf("gpt-4o"))
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    private val stores = mutableListOf<ViewModelStore>()

    @After
    fun closeApp() = stores.forEach(ViewModelStore::clear)

    private fun openApp(): AppRootViewModel {
        val app = RuntimeEnvironment.getApplication()
        // Called on every openApp, as on each activity start, so a second initialization in one
        // process has to be accepted.
        AppEnvironment.initialize(app.filesDir, app)
        val store = ViewModelStore().also(stores::add)
        // NewInstanceFactory builds the view model through its no-argument constructor, as the app
        // does.
        return ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[AppRootViewModel::class.java]
    }

    /** The provider settings as a user enters them: base URL, model and key, then made active. */
    private fun AppRootViewModel.useStandInProvider() {
        saveProviderConfiguration("custom-openai-default", "gpt-4o", server.baseUrl(), ApiFormat.OPEN_AI_CHAT)
        saveProviderKey("custom-openai-default", KEY)
        setActiveProvider("custom-openai-default")
    }

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Gives the turn up to 15 s of looper idling before the test fails.
            Thread.sleep(20)
        }
    }

    private fun Conversation.turns() = sortedMessages.map { it.role to it.textContent }

    @Test
    fun deepLinkSentBeforeTheViewModelCollectsIsDeliveredOnce() {
        // The user set the provider up on an earlier run.
        openApp().useStandInProvider()
        // The settings saved above persist under filesDir; the first view model is ended so it
        // cannot collect the link.
        closeApp()
        // Forgetting the store keeps the @After cleanup from clearing it a second time.
        stores.clear()

        // A cold start: MainActivity dispatches the deep link before the view model exists.
        AppLaunchCommandBus.dispatch(Intent(Intent.ACTION_VIEW, Uri.parse("spectrion://prompt?text=from%20a%20link")))
        val vm = openApp()
        idleUntil {
            // The assistant's reply equals the prompt text, which marks that the turn has
            // finished.
            vm.uiState.value.conversations.any { c -> c.messages.any { it.role == MessageRole.ASSISTANT && it.textContent == "from a link" } }
        }
        val chat = vm.uiState.value.conversations.single { c -> c.messages.any { it.textContent == "from a link" } }
        assertEquals(chat.id, vm.uiState.value.activeConversationId)
        assertEquals(listOf(MessageRole.USER to "from a link", MessageRole.ASSISTANT to "from a link"), chat.turns())

        // The next view model does not get it again.
        val next = openApp()
        // One idle pass would be enough for a replayed command to arrive; the count must still be
        // one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, next.uiState.value.conversations.count { c -> c.messages.any { it.textContent == "from a link" } })
    }
}
