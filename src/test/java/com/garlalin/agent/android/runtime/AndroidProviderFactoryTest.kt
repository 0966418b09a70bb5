/*
 * Runs chat turns through DefaultAgentRuntime, with AndroidProviderFactory building the LLM
 * service from the settings store's active provider, and reads the stored conversation back. The
 * first turn goes through the default proxy provider, pointed at the LlmStandIn server by the
 * custom server URL. The next goes through a keyed provider whose base URL points there, with its
 * key saved and made active. resolveBaseUrl is checked on its own, without a server.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.runtime.AgentService
import com.garlalin.agent.android.core.runtime.AgentServiceFactory
import com.garlalin.agent.android.core.runtime.DefaultAgentRuntime
import com.garlalin.agent.android.core.runtime.InMemoryConversationRepository
import com.garlalin.agent.android.core.runtime.NoOpToolExecutor
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import java.util.Base64
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LlmStandIn

// Robolectric: kotlinx.coroutines looks for android.os.Build, which only the sandbox can initialise.
@RunWith(RobolectricTestRunner::class)
class AndroidProviderFactoryTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Three dot-joined Base64url parts without padding. The middle part holds an exp of the
     * current epoch second plus 3600, an hour ahead.
     */
    private val token = Base64.getUrlEncoder().withoutPadding().let { enc ->
        enc.encodeToString("{}".toByteArray()) + "." +
            enc.encodeToString("""{"exp":${System.currentTimeMillis() / 1000 + 3600}}""".toByteArray()) + ".sig"
    }

    /** One turn as the app environment joins it: the settings' active provider in a fresh AgentService per turn. */
    private fun turnThroughActiveProvider(store: AppSettingsStore, text: String): List<Pair<MessageRole, String>> = runBlocking {
        val repository = InMemoryConversationRepository()
        val factory = AndroidProviderFactory(store)
        // coroutineScope returns only after all its children finish, and the runtime is given this
        // scope. Anything sendMessage launches in it therefore completes before the conversation
        // is read.
        coroutineScope {
            val runtime = DefaultAgentRuntime(
                repository = repository,
                agentServiceFactory = AgentServiceFactory { _, _, onEvent ->
                    AgentService(llmService = factory.createActiveProvider()!!, toolExecutor = NoOpToolExecutor(), onEvent = onEvent)
                },
                runtimeScope = this,
            )
            runtime.sendMessage("c1", listOf(MessageContentBlock.Text(text)))
        }
        // Messages come back in sorted order as role and text pairs.
        repository.getConversation("c1")!!.sortedMessages.map { it.role to it.textContent }
    }

    @Test
    fun activeProviderFromSettingsAnswersATurnThatIsStored() {
        LlmStandIn.start(0, token, null).use { server ->
            val store = JsonFileAppSettingsStore(folder.root.resolve("app-settings.json"))
            // The default active provider is the proxy: the signed-in token and the custom server URL.
            store.update { it.copy(authToken = token, customServerUrl = server.baseUrl() + "/") }
            // The answer repeats the user's text, so both messages read the same.
            assertEquals(
                listOf(MessageRole.USER to "hello proxy", MessageRole.ASSISTANT to "hello proxy"),
                turnThroughActiveProvider(store, "hello proxy"),
            )

            // A keyed provider whose own base URL points at the stand-in.
            store.update { s -> s.copy(providers = s.providers.map { if (it.id == "anthropic-default") it.copy(baseUrl = server.baseUrl()) else it }) }
            // Saving a key for this provider and making it active moves the next turn onto it.
            // Only the last message is checked.
            store.saveProviderKey("anthropic-default", token)
            store.setActiveProvider("anthropic-default")
            assertEquals(MessageRole.ASSISTANT to "hello claude", turnThroughActiveProvider(store, "hello claude").last())
        }
    }

    @Test
    fun regionPicksTheProxyHostUnlessACustomServerIsSet() {
        // A null or blank custom server leaves the region to pick the proxy host. A custom value
        // without a scheme gets https and loses its trailing slash.
        assertEquals("https://ru.llm-proxy.example", resolveBaseUrl("ru", null))
        assertEquals("https://us.llm-proxy.example", resolveBaseUrl("us", " "))
        assertEquals("https://proxy.local:8443", resolveBaseUrl("ru", "proxy.local:8443/"))
    }
}
