/*
 * Runs every LlmService implementation against one LlmStandIn shared by the whole class. It is
 * started in @BeforeClass with a single accepted key and closed in @AfterClass. providers() builds
 * five services in a fixed order, with the proxy last, all using one OkHttpClient. The tests check
 * streamed text arriving in several chunks and ending in Done, tool calls keeping the server's
 * ids, a multi-byte character split across network reads, and how bad keys, missing models and
 * missing session tokens map to LlmError codes and HTTP statuses. The split-character test uses
 * its own LocalHttp server instead.
 */
package com.garlalin.agent.android.llm.providers

import com.garlalin.agent.android.core.llm.LlmError
import com.garlalin.agent.android.core.llm.LlmErrorCode
import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.llm.createLlmMessage
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.tools.LocalHttp
import java.util.Base64
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import standin.LlmStandIn

/** Every provider type against the LLM stand-in in stubs/, pointed at it through its base URL. */
class ProvidersStandInTest {
    companion object {
        /**
         * Builds a token of three dot-joined parts: a base64url header and payload with no
         * padding, then the literal "sig". Only exp varies between calls.
         */
        private fun jwt(expSeconds: Long): String {
            val enc = Base64.getUrlEncoder().withoutPadding()
            return enc.encodeToString("""{"alg":"HS256"}""".toByteArray()) + "." +
                enc.encodeToString("""{"sub":"u1","exp":$expSeconds}""".toByteArray()) + ".sig"
        }

        /** The signed-in user's token; the stand-in takes it as its one accepted key. */
        private val token = jwt(System.currentTimeMillis() / 1000 + 3600)
        private lateinit var server: LlmStandIn

        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 picks a free port. The list names the models the server offers.
            server = LlmStandIn.start(0, token, listOf("gpt-4o", "claude-sonnet-4-5-20250929", "llama3.1"))
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    private val http = OkHttpClient()
    private val tool = ToolDefinition(
        "get_time", "Current time in a zone",
        ToolParameters(properties = mapOf("tz" to ToolProperty("string", "IANA zone")), required = listOf("tz")),
    )

    /**
     * The proxy token defaults to the key, so a wrong key reaches every provider. Passing
     * proxyToken separately changes only the proxy's token.
     */
    private fun providers(key: String, proxyToken: String? = key): List<LlmService> {
        val base = server.baseUrl()
        // The order matters, because the tests pick the proxy with last().
        return listOf(
            OpenAiHttpProvider(apiKey = key, baseUrl = base, callFactory = http),
            // A custom OpenAI-compatible server whose base URL already ends in /v1.
            OpenAiHttpProvider(apiKey = key, baseUrl = "$base/v1/", callFactory = http, id = "custom"),
            AnthropicHttpProvider(apiKey = key, baseUrl = base, callFactory = http),
            OllamaHttpProvider(baseUrl = base, callFactory = http),
            SpectrionProxyProvider({ proxyToken }, { base }, callFactory = http),
        )
    }

    /**
     * Collects the whole flow before returning, so the result is every chunk, ending with the last
     * one. A null model leaves the model choice to the provider.
     */
    private fun chat(provider: LlmService, text: String, model: String? = null) = runBlocking {
        provider.sendMessage(listOf(createLlmMessage(LlmRole.USER, text)), listOf(tool), "Be brief.", model).toList()
    }

    @Test
    fun eachProviderStreamsTextAndParsesAToolCall() {
        for (provider in providers(token)) {
            val reply = chat(provider, "hello from the phone, in several pieces")
            assertEquals(provider.id, "hello from the phone, in several pieces",
                reply.filterIsInstance<LlmStreamChunk.Text>().joinToString("") { it.text })
            // More than one text chunk shows that the reply was streamed, not delivered as a
            // single block.
            assertTrue(provider.id, reply.filterIsInstance<LlmStreamChunk.Text>().size > 1)
            assertTrue(provider.id, reply.last() is LlmStreamChunk.Done)

            // A "tool:" line in the user message makes the server answer with a call to that tool.
            val call = chat(provider, "what time is it?\ntool: get_time {\"tz\": \"Europe/Berlin\"}")
                .filterIsInstance<LlmStreamChunk.ToolCall>().single()
            assertEquals("get_time", call.name)
            // Parsing the arguments before comparing makes the check ignore whitespace and key
            // formatting.
            assertEquals(buildJsonObject { put("tz", JsonPrimitive("Europe/Berlin")) }, Json.parseToJsonElement(call.arguments))
            // The id is the server's own (Ollama sends none), not one made up by the parser.
            val serverId = when (provider) {
                is OllamaHttpProvider -> "ollama_tool_"
                is AnthropicHttpProvider -> "toolu_"
                else -> "call_"
            }
            assertTrue("${provider.id}: ${call.id}", call.id.startsWith(serverId))
        }
    }

    @Test
    fun aCharacterThatStraddlesTwoNetworkReadsArrivesWhole() {
        // 60 kB of three-byte characters in one event: the reads end inside some of them.
        val text = "語".repeat(20_000)
        // Requests whose line contains /api/chat get newline-delimited JSON, the Ollama format.
        // All others get an SSE stream ending in [DONE].
        LocalHttp { line, _ ->
            200 to if ("/api/chat" in line) "{\"message\":{\"content\":\"$text\"},\"done\":false}\n{\"done\":true}\n"
            else "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"$text\"}}]}\n\ndata: [DONE]\n\n"
        }.use { llm ->
            for (provider in listOf(OpenAiHttpProvider(apiKey = "k", baseUrl = llm.url, callFactory = http), OllamaHttpProvider(baseUrl = llm.url, callFactory = http))) {
                assertEquals(provider.id, text, chat(provider, "hi").filterIsInstance<LlmStreamChunk.Text>().joinToString("") { it.text })
            }
        }
    }

    @Test
    fun validateConnectionAndHttpErrors() = runBlocking {
        for (provider in providers(token)) assertTrue(provider.id, provider.validateConnection())
        val badKey = providers("wrong-key")
        // Ollama takes no key, so it is left out of the bad-key checks.
        for (provider in badKey.filter { it !is OllamaHttpProvider }) {
            assertFalse(provider.id, provider.validateConnection())
            assertError(LlmErrorCode.AUTH, 401) { chat(provider, "hi") }
        }
        // Ollama has no key: a model the server lacks is its HTTP error.
        assertError(LlmErrorCode.API_ERROR, 404) { chat(badKey.first { it is OllamaHttpProvider }, "hi", "missing-model") }
        // The proxy sends nothing without a live session token.
        for (stale in listOf(null, jwt(System.currentTimeMillis() / 1000 - 10))) {
            // A null status shows the proxy failed with AUTH before any HTTP response was
            // received.
            assertError(LlmErrorCode.AUTH, null) { chat(providers(token, stale).last(), "hi") }
        }
    }

    /**
     * fail() throws an AssertionError, which the LlmError catch does not handle, so a block that
     * returns normally still fails the test. Any other exception also propagates.
     */
    private fun assertError(code: LlmErrorCode, status: Int?, block: () -> Unit) {
        try {
            block()
            fail("expected $code")
        } catch (e: LlmError) {
            assertEquals(e.message, code, e.code)
            assertEquals(status, e.statusCode)
        }
    }
}
