/*
 * Drives the web_automate tool against a real AndroidWebAutomationService, with the test thread
 * acting as the browser. Each call runs on a pool thread while the test thread pumps the main
 * looper. That thread also reports the page load once and answers each new evaluateJavascript
 * callback from the page function passed for that call. The open test checks the URL loaded and
 * the page state returned, and the click test checks that a failure reported by the page becomes
 * an error result.
 */
package com.garlalin.agent.android.tools

import android.os.Looper
import android.webkit.WebView
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.web.AndroidWebAutomationService
import java.util.concurrent.CompletableFuture
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric's WebView shadow neither loads pages nor runs JavaScript: it records loadUrl and
 * evaluateJavascript. So the test plays the page: it tells the client the load finished and answers each
 * script the service runs with what that script returns in a browser (a JSON string).
 */
@RunWith(RobolectricTestRunner::class)
class WebAutomateTest {
    private val service = AndroidWebAutomationService(RuntimeEnvironment.getApplication())
    private val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(WebAutomateTool(service)))

    /**
     * Read by reflection from the service's private field. It is null until the service creates
     * its view, which the polling loop allows for with a safe call.
     */
    private fun webView(): WebView? =
        AndroidWebAutomationService::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(service) as WebView?

    private var pageLoaded = false
    /**
     * The callback answered last, compared by identity, so a script the shadow still holds is
     * never answered twice.
     */
    private var lastAnswered: Any? = null

    private fun callAsPage(arguments: String, page: (script: String) -> String): ToolResult {
        // The call blocks until the WebView answers, and the WebView only moves forward when this
        // thread idles the main looper, so the call has to run on another thread.
        val result = CompletableFuture.supplyAsync { executor.call("web_automate", arguments) }
        val deadline = System.currentTimeMillis() + 10_000
        while (!result.isDone) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            webView()?.let { webView ->
                val view = shadowOf(webView)
                // The load is reported once per test instance. The click call that follows loads
                // no new URL and gets no second onPageFinished.
                if (view.lastLoadedUrl != null && !pageLoaded) {
                    pageLoaded = true
                    view.webViewClient.onPageFinished(webView, view.lastLoadedUrl)
                }
                val callback = view.lastEvaluatedJavascriptCallback
                if (callback != null && callback !== lastAnswered) {
                    lastAnswered = callback
                    // evaluateJavascript hands back a JSON-encoded value, so the page's string is
                    // wrapped as a JSON string: {"ok":false} arrives as "{\"ok\":false}".
                    callback.onReceiveValue(JsonPrimitive(page(view.lastEvaluatedJavascript)).toString())
                }
            }
            Thread.sleep(10)
        }
        return result.get()
    }

    @Test
    fun openLoadsThePageAndReturnsItsStateAndAMissingElementFailsTheClick() {
        val dom = "--- Visible Interactive Elements ---\n[0]<a href=\"https://example.org/more\">more />\n\n--- Page Text ---\nKites were first flown in China."
        val opened = callAsPage("""{"action":"open","url":"example.org/kites"}""") { script ->
            assertTrue("Visible Interactive Elements" in script)
            """{"url":"https://example.org/kites","title":"Kite history","dom":${JsonPrimitive(dom)}}"""
        }
        assertEquals("https://example.org/kites", shadowOf(webView()).lastLoadedUrl)
        assertTrue(opened.ok(), "**URL:** https://example.org/kites\n" in opened.content && "**Title:** Kite history\n" in opened.content)
        assertTrue(opened.content, opened.content.endsWith(dom))
        assertEquals(1, opened.images.size)

        val click = callAsPage("""{"action":"click","index":5}""") { """{"ok":false,"error":"Element [5] not found"}""" }
        assertTrue(click.isError)
        assertTrue(click.content, click.content.endsWith("Element [5] not found"))
    }
}
