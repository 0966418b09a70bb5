/*
 * Drives one offscreen WebView as a scripted browser. open loads a URL and waits for the main
 * frame to finish or fail. click, type, select and scroll each run a generated script and then
 * return a fresh page state. All scripts run through runJavaScriptInternal on the main thread, and
 * their JSON-encoded results are decoded and parsed into JSON objects. The WebView is created
 * lazily, shared under lock and destroyed by close, and every call except open throws until a
 * session exists.
 */
package com.garlalin.agent.android.web

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayOutputStream

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AndroidWebAutomationService(context: Context) : WebAutomationService {
    private val appContext = context.applicationContext
    /**
     * The single live session, where null means no session; it is read and written only inside
     * lock.
     */
    private var webView: WebView? = null
    private val lock = Any()

    override fun isOpen(): Boolean = synchronized(lock) { webView != null }

    override suspend fun open(url: String): BrowserAutomationState {
        val finalUrl = normalizeUrl(url)
        val view = obtainWebView()
        loadUrl(view, finalUrl)
        // Pause after load completes and before state runs its snapshot script, so content the
        // page renders after onPageFinished only appears if it lands within this window.
        delay(700)
        return state(withScreenshot = true)
    }

    override suspend fun click(index: Int): BrowserAutomationState {
        // ensureOk throws when the script reports ok false, so a failed click never reaches the
        // delay or the state read.
        requireOpenAndRun(clickScript(index))
            .also { response -> ensureOk(response, "click") }
        delay(600)
        return state(withScreenshot = true)
    }

    override suspend fun type(index: Int, text: String): BrowserAutomationState {
        requireOpenAndRun(typeScript(index, text))
            .also { response -> ensureOk(response, "type") }
        // Typing returns without a delay or screenshot, unlike click and scroll.
        return state(withScreenshot = false)
    }

    override suspend fun select(index: Int, option: String): BrowserAutomationState {
        requireOpenAndRun(selectScript(index, option))
            .also { response -> ensureOk(response, "select") }
        return state(withScreenshot = false)
    }

    override suspend fun scroll(direction: String): BrowserAutomationState {
        // Any direction other than "up" in any case, including empty or unknown words, scrolls
        // down.
        val normalized = if (direction.equals("up", ignoreCase = true)) "up" else "down"
        requireOpenAndRun(scrollScript(normalized))
            .also { response -> ensureOk(response, "scroll") }
        delay(250)
        return state(withScreenshot = true)
    }

    override suspend fun state(withScreenshot: Boolean): BrowserAutomationState {
        val view = currentWebView() ?: throw IllegalStateException("No browser session. Use action 'open' first.")
        val payload = parseObject(runJavaScriptInternal(view, snapshotScript()))
        // A missing or blank dom is replaced by a hint message, so callers never receive empty DOM
        // text.
        val dom = payload["dom"]?.jsonPrimitive?.contentOrNull
            .orEmpty()
            .ifBlank { "[DOM extraction returned empty content. Try state again after the page finishes rendering.]" }
        // When the script gives no url, this falls back to the WebView's own url, which must be
        // read on the main thread.
        val url = payload["url"]?.jsonPrimitive?.contentOrNull.orEmpty().ifBlank {
            withContext(Dispatchers.Main) { view.url.orEmpty() }
        }
        val title = payload["title"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val image = if (withScreenshot) captureScreenshot(view) else null
        return BrowserAutomationState(
            url = url,
            title = title,
            dom = dom,
            screenshot = image
        )
    }

    override suspend fun runJavaScript(code: String): String {
        val view = currentWebView() ?: throw IllegalStateException("No browser session. Use action 'open' first.")
        // The value from evaluateJavascript arrives JSON-encoded, so "\"hi\"" becomes hi, while
        // null or undefined become an empty string.
        return decodeJsString(runJavaScriptInternal(view, jsExecutionScript(code)))
    }

    override suspend fun close() {
        // destroy runs on the main thread. Holding lock throughout keeps a concurrent
        // obtainWebView from handing out the view being torn down.
        withContext(Dispatchers.Main) {
            synchronized(lock) {
                webView?.stopLoading()
                webView?.destroy()
                webView = null
            }
        }
    }

    private suspend fun obtainWebView(): WebView = withContext(Dispatchers.Main) {
        synchronized(lock) {
            // A view is created only when none exists, so repeated open calls reuse the same
            // session.
            webView ?: createWebView().also { created ->
                webView = created
            }
        }
    }

    private fun currentWebView(): WebView? = synchronized(lock) { webView }

    private suspend fun requireOpenAndRun(script: String): JsonObject {
        val view = currentWebView() ?: throw IllegalStateException("No browser session. Use action 'open' first.")
        return parseObject(runJavaScriptInternal(view, script))
    }

    private fun ensureOk(payload: JsonObject, action: String) {
        // A missing or non-boolean ok counts as success. Only the exact text false fails: "false"
        // gives false, but "False" gives null and therefore true.
        val ok = payload["ok"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true
        if (!ok) {
            val message = payload["error"]?.jsonPrimitive?.contentOrNull ?: "action failed"
            // error throws IllegalStateException with the action prefixed, for example
            // web_automate(click): followed by the script's message.
            error("web_automate($action): $message")
        }
    }

    private suspend fun loadUrl(view: WebView, url: String) {
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Unit> { continuation ->
                // Resume only once, whichever of finish or error comes first.
                var finished = false
                fun complete(error: Throwable? = null) {
                    if (finished) return
                    finished = true
                    if (error == null) continuation.resume(Unit) else continuation.resumeWithException(error)
                }

                // This replaces any previous client, so each load installs a listener bound to its
                // own continuation.
                view.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        complete()
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        // Failed subresources are ignored and only main-frame errors fail the
                        // load; a null request is treated as the main frame.
                        if (request == null || request.isForMainFrame) {
                            complete(IllegalStateException(error?.description?.toString() ?: "Page load failed"))
                        }
                    }
                }
                view.loadUrl(url)
                // The load is stopped only when the cancellation handler runs on the main thread,
                // because WebView calls belong to that thread.
                continuation.invokeOnCancellation {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        view.stopLoading()
                    }
                }
            }
        }
    }

    private suspend fun runJavaScriptInternal(view: WebView, script: String): String = withContext(Dispatchers.Main) {
        // Resumes with the raw JSON-encoded result, and a null value becomes an empty string.
        suspendCancellableCoroutine { continuation ->
            view.evaluateJavascript(script, ValueCallback { value ->
                continuation.resume(value.orEmpty())
            })
        }
    }

    private suspend fun captureScreenshot(view: WebView): ByteArray = withContext(Dispatchers.Main) {
        val width = 1080
        val height = 1920
        // The view is measured and laid out to exactly 1080 by 1920 before drawing, so the bitmap
        // matches the view size whatever layout came before.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 65, output)
            output.toByteArray()
        }
    }

    private fun createWebView(): WebView {
        return WebView(appContext).apply {
            // The view gets bounds at creation that match the screenshot size.
            layout(0, 0, 1080, 1920)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadsImagesAutomatically = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            // A fixed mobile Chrome user agent string is sent on every request from this view.
            settings.userAgentString = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
            webChromeClient = WebChromeClient()
        }
    }

    private fun parseObject(raw: String): JsonObject {
        val text = decodeJsString(raw)
        // Any text that is not a JSON object, such as an array or a plain string, becomes an ok
        // false payload carrying that text as the error, which ensureOk then reports.
        return runCatching { WEB_AUTOMATION_JSON.parseToJsonElement(text).jsonObject }
            .getOrElse {
                buildJsonObject {
                    put("ok", false)
                    put("error", text.ifBlank { "Invalid JavaScript response" })
                }
            }
    }

    private fun decodeJsString(raw: String): String {
        if (raw.isBlank() || raw == "null" || raw == "undefined") return ""
        return runCatching {
            // A string literal is unquoted, and a number such as 42 yields "42". JSON null keeps
            // raw. When parsing fails, or the value is an object, raw is returned with surrounding
            // quotes trimmed.
            WEB_AUTOMATION_JSON.parseToJsonElement(raw).jsonPrimitive.contentOrNull ?: raw
        }.getOrElse { raw.trim('"') }
    }

    private fun normalizeUrl(value: String): String {
        val trimmed = value.trim()
        return if (trimmed.contains("://")) trimmed else "https://$trimmed"
    }
}
