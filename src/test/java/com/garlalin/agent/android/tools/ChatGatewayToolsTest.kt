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

/** media, tts server_speak and audio_record transcribe through the server's /v1/chat/ gateways, here a local stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatGatewayToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val png = byteArrayOf(-119, 80, 78, 71)
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** The three tools as the app builds them, with kite.png to hand and memo.m4a among the recordings. */
    private fun executor(http: LocalHttp): AndroidToolExecutor {
        val context = RuntimeEnvironment.getApplication()
        val baseUrl = { http.url }
        val token: suspend () -> String? = { "tok-1" }
        tmp.newFile("kite.png").writeBytes(png)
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
    fun mediaSpeechAndTranscriptionGoThroughTheChatGateways() = LocalHttp { line, _ ->
        when (line) {
            "POST /v1/chat/analyze-media" -> 200 to """{"result":"A red kite"}"""
            "POST /v1/chat/edit-image" -> 200 to """{"text":"Made it blue","images":["data:image/png;base64,${b64(png)}"]}"""
            "POST /v1/chat/tts" -> 200 to """{"audio":"${b64("ID3".toByteArray())}","format":"mp3"}"""
            "POST /v1/chat/stt" -> 200 to """{"transcription":"hello there"}"""
            else -> null
        }
    }.use { http ->
        val executor = executor(http)
        assertEquals("A red kite", executor.call("media", """{"action":"analyze","question":"What is it?","path":"kite.png"}""").ok())
        val edited = executor.call("media", """{"action":"edit","question":"Make it blue","path":"kite.png"}""")
        assertTrue(edited.ok().startsWith("Made it blue\n\nSaved files:\n- "))
        assertArrayEquals(png, File(edited.files.single().path).readBytes())

        val spoken = executor.call("tts", """{"action":"server_speak","text":"Good morning Ada","voice_id":"nova"}""")
        assertEquals("Speaking 3 words with AI voice 'nova'", spoken.ok())
        assertEquals("ID3", File(spoken.files.single().path).readText())

        assertEquals(
            "Transcription of 'memo.m4a':\n\nhello there",
            executor.call("audio_record", """{"action":"transcribe","recording_id":"memo.m4a"}""").ok(),
        )
        assertEquals(
            listOf(
                """POST /v1/chat/analyze-media {"question":"What is it?","images":["data:image/png;base64,${b64(png)}"]}""",
                """POST /v1/chat/edit-image {"instruction":"Make it blue","model":"google/gemini-2.5-flash-image","images":["data:image/png;base64,${b64(png)}"]}""",
                """POST /v1/chat/tts {"text":"Good morning Ada","audioFormat":"mp3","voiceId":"nova"}""",
                """POST /v1/chat/stt {"audio":"${b64(byteArrayOf(1, 2, 3))}","language":"en"}""",
            ),
            http.requests,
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
        val executor = executor(http)
        fun error(tool: String, arguments: String) = executor.call(tool, arguments).also { assertTrue(it.isError) }.content
        assertEquals("Media analysis requires authentication. Please log in.", error("media", """{"action":"analyze","question":"?","path":"kite.png"}"""))
        assertEquals("Image model returned no images. Text response: I can't draw that", error("media", """{"action":"generate","question":"a dragon"}"""))
        assertEquals("TTS usage limit reached. Upgrade your plan for more.", error("tts", """{"action":"server_speak","text":"Hi"}"""))
        assertEquals("Speech-to-text not configured on server. Contact support.", error("audio_record", """{"action":"transcribe","recording_id":"memo.m4a"}"""))
        assertEquals("Recording not found: gone.m4a", error("audio_record", """{"action":"transcribe","recording_id":"gone.m4a"}"""))
    }
}
