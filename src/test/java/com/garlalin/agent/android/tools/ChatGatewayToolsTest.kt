/*
 * Drives MediaTool, TtsTool and AudioRecordTool through AndroidToolExecutor against two servers.
 * ServerStandIn, with a registered account, serves the success paths. A LocalHttp handler answers
 * each /v1/chat/ route with a fixed status and body for the error paths. The executor helper
 * builds the tools the same way for both, with a token supplier, an image file in the temporary
 * folder and a recording in the app's Recordings folder.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.audio.MicrophonePermissionCoordinator
import java.io.File
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.ServerStandIn

/** media, tts server_speak and audio_record transcribe through the server's /v1/chat/ gateways: the server stand-in, and a local fake for its refusals. */
@RunWith(RobolectricTestRunner::class)
class ChatGatewayToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * These four bytes are written to kite.png, and the analyze and edit checks count them and
     * compare them back.
     */
    private val png = byteArrayOf(-119, 80, 78, 71)
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** The three tools as the app builds them, with kite.png to hand and memo.m4a among the recordings. */
    private fun executor(url: String, signedIn: String = "tok-1"): AndroidToolExecutor {
        val context = RuntimeEnvironment.getApplication()
        val baseUrl = { url }
        val token: suspend () -> String? = { signedIn }
        tmp.newFile("kite.png").writeBytes(png)
        // The recording lives under filesDir/Recordings, where the transcribe action finds it by
        // recording_id. 'gone.m4a' is never written, which drives the not-found case.
        File(context.filesDir, "Recordings").apply { mkdirs() }.resolve("memo.m4a").writeBytes(byteArrayOf(1, 2, 3))
        return AndroidToolExecutor.withBuiltIns(
            ToolCatalog.default(),
            listOf(
                MediaTool(OkHttpMediaGateway(baseUrl, token), FileMediaOutputStore(tmp.newFolder("GeneratedMedia")), listOf(tmp.root)),
                TtsTool(NoOpLocalTtsService(), OkHttpServerTtsGateway(baseUrl, token), AndroidServerAudioStore(context), NoOpShareService()),
                AudioRecordTool(AndroidAudioRecordingService(context, MicrophonePermissionCoordinator), OkHttpServerSttGateway(baseUrl, token)),
            ),
        )
    }

    @Test
    fun mediaSpeechAndTranscriptionGoThroughTheChatGateways() = ServerStandIn.start(0).use { server ->
        val token = kotlinx.coroutines.runBlocking {
            // Registering an account yields a session token, which the gateway clients then
            // receive through the token supplier.
            com.garlalin.agent.android.account.OkHttpAuthSessionApi({ server.baseUrl() }).register("ada@example.org", "pw").token
        }
        val executor = executor(server.baseUrl(), token)
        assertEquals(
            "Asked \"What is it?\" about image/png of 4 bytes.",
            executor.call("media", """{"action":"analyze","question":"What is it?","path":"kite.png"}""").ok(),
        )
        val edited = executor.call("media", """{"action":"edit","question":"Make it blue","path":"kite.png"}""")
        // The server hands the image back unchanged. The tool saves it and lists the saved path
        // both in its text and in files.
        assertTrue(edited.ok().startsWith("Handed back 1 image(s) unchanged for \"Make it blue\" (google/gemini-2.5-flash-image).\n\nSaved files:\n- "))
        assertArrayEquals(png, File(edited.files.single().path).readBytes())

        val spoken = executor.call("tts", """{"action":"server_speak","text":"Good morning Ada","voice_id":"nova"}""")
        // The three words are counted from 'Good morning Ada'.
        assertEquals("Speaking 3 words with AI voice 'nova'", spoken.ok())
        // The saved audio starts with a RIFF header. ISO_8859_1 maps each byte to one char, so the
        // header can be compared as text.
        assertTrue(File(spoken.files.single().path).readText(Charsets.ISO_8859_1).startsWith("RIFF"))

        assertEquals(
            "Transcription of 'memo.m4a':\n\nTranscript of 3 bytes of audio of unknown type (en).",
            executor.call("audio_record", """{"action":"transcribe","recording_id":"memo.m4a"}""").ok(),
        )
    }

    @Test
    fun serverRefusalsComeBackAsToolErrorsWithTheirReason() = LocalHttp { line, _ ->
        when (line) {
            "POST /v1/chat/analyze-media" -> 401 to "{}"
            "POST /v1/chat/edit-image" -> 200 to """{"text":"I can't draw that","images":[]}"""
            "POST /v1/chat/tts" -> 429 to "{}"
            "POST /v1/chat/stt" -> 501 to "{}"
            else -> null
        }
    }.use { http ->
        val executor = executor(http.url)
        // Returns the error text after asserting that the call was flagged as an error.
        fun error(tool: String, arguments: String) = executor.call(tool, arguments).also { assertTrue(it.isError) }.content
        // A 401 from the analyze route becomes a log-in prompt.
        assertEquals("Media analysis requires authentication. Please log in.", error("media", """{"action":"analyze","question":"?","path":"kite.png"}"""))
        // The generate action reaches the edit-image route, since that is where this text comes
        // from. A 200 with an empty images list still comes back as an error that quotes the
        // model's text.
        assertEquals("Image model returned no images. Text response: I can't draw that", error("media", """{"action":"generate","question":"a dragon"}"""))
        // A 429 maps to the usage-limit message, and the 501 below to the not-configured one.
        assertEquals("TTS usage limit reached. Upgrade your plan for more.", error("tts", """{"action":"server_speak","text":"Hi"}"""))
        assertEquals("Speech-to-text not configured on server. Contact support.", error("audio_record", """{"action":"transcribe","recording_id":"memo.m4a"}"""))
        // A missing recording fails on the local lookup with its own message, not with the
        // server's 501 text.
        assertEquals("Recording not found: gone.m4a", error("audio_record", """{"action":"transcribe","recording_id":"gone.m4a"}"""))
    }
}
