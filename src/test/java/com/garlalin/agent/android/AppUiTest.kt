package com.garlalin.agent.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.garlalin.agent.android.core.config.ApiFormat
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.ui.AppRootViewModel
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.LlmStandIn

/**
 * Shared by the tests that drive MainActivity (AndroidAgentApp) under Robolectric as a user meets
 * it: the LLM stand-in as the user's OpenAI-compatible provider.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppUiTest {
    companion object {
        const val KEY = "sk-standin"
        lateinit var server: LlmStandIn

        @BeforeClass @JvmStatic
        fun startServer() {
            server = LlmStandIn.start(0, KEY, listOf("gpt-4o"))
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    /**
     * The rule is empty, so each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    protected fun initialize() {
        val app = RuntimeEnvironment.getApplication()
        // Every test calls this first, so AppEnvironment sits on the current Robolectric
        // application's files dir.
        AppEnvironment.initialize(app.filesDir, app)
    }

    /** An earlier run: onboarding and consent done, the stand-in (or [baseUrl]) set up as the provider with [model]. */
    protected fun setUpEarlier(model: String = "gpt-4o", baseUrl: String = server.baseUrl()) {
        initialize()
        // A throwaway store drives the same AppRootViewModel the UI uses. Clearing it ends the
        // view model, while the saved settings stay.
        val store = ViewModelStore()
        ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[AppRootViewModel::class.java].apply {
            // The provider id must be the same in all three calls, or the key and the activation
            // land on another provider.
            saveProviderConfiguration("custom-openai-default", model, baseUrl, ApiFormat.OPEN_AI_CHAT)
            saveProviderKey("custom-openai-default", KEY)
            setActiveProvider("custom-openai-default")
            // With onboarding and consent done, MainActivity opens straight on the chat.
            completeOnboarding()
            acceptAiConsent()
        }
        store.clear()
    }

    protected fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** Opens the clickable row titled [title], scrolled into view. */
    protected fun row(title: String) = compose.onNode(hasText(title) and hasClickAction()).performScrollTo().performClick()

    /** Nodes showing [text] in the chat (the drawer lists titles and previews too). */
    protected fun inChat(text: String) =
        compose.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag("chat-screen"))).fetchSemanticsNodes().size

    protected fun waitForText(text: String, count: Int = 1) = compose.waitUntil(15_000) { inChat(text) >= count }

    protected fun send(text: String) {
        // Replacement, not appending, so text left over in the input never joins the message.
        compose.onNodeWithTag("chat-input").performTextReplacement(text)
        compose.onNodeWithTag("chat-send").performClick()
    }
}
