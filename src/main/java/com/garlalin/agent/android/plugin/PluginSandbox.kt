/*
 * Builds the JavaScript api and manifest objects for one plugin run in Rhino. Script values pass
 * through fromJs into JSON before they go out as request bodies, storage values or tool arguments,
 * and toJs turns values back into Rhino objects before the script sees them. Storage reads the
 * whole JSON file on every call, and set or remove rewrite it. Nested tool calls block the script
 * thread and share a per-thread depth counter.
 */
package com.garlalin.agent.android.plugin

import com.garlalin.agent.android.core.runtime.ToolCallRequest
import com.garlalin.agent.android.core.tool.ToolResult
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

/**
 * The api object a plugin script receives: http(url, {method, headers, body}) giving
 * {status, ok, headers, body}, callTool(name, args) giving the tool's text, a key-value storage
 * kept in rootDir/plugin-data/<plugin id>/storage.json, and the conversationId of the call.
 */
internal class PluginSandbox(
    private val plugin: PluginSource,
    rootDir: File,
    private val callFactory: Call.Factory,
    private val callTool: suspend (ToolCallRequest) -> ToolResult,
    private val conversationId: String?,
    private val json: Json,
) {
    /**
     * The folder is the plugin id passed through sanitizePluginName; the file first appears on the
     * first write.
     */
    private val storageFile = File(File(File(rootDir, "plugin-data"), sanitizePluginName(plugin.manifest.id)), "storage.json")

    fun buildApiObject(): Scriptable = NativeObject().also { api ->
        api.put("http", api, PutMethodFunction { args -> toJs(http(Context.toString(args.getOrNull(0)), args.getOrNull(1) as? Map<*, *>)) })
        api.put("callTool", api, PutMethodFunction { args -> callNestedTool(Context.toString(args.getOrNull(0)), args.getOrNull(1)) })
        api.put("storage", api, NativeObject().also { storage ->
            storage.put("get", storage, PutMethodFunction { args -> toJs(readStorage()[Context.toString(args.getOrNull(0))]) })
            // Set and remove both return true to the script.
            storage.put("set", storage, PutMethodFunction { args ->
                writeStorage { it[Context.toString(args.getOrNull(0))] = fromJs(args.getOrNull(1)) }
                true
            })
            storage.put("remove", storage, PutMethodFunction { args ->
                writeStorage { it.remove(Context.toString(args.getOrNull(0))) }
                true
            })
        })
        api.put("conversationId", api, conversationId)
    }

    /**
     * The cast holds because toJs turns any Map into a NativeObject.
     */
    fun manifestObject(): Scriptable = with(plugin.manifest) {
        toJs(
            mapOf(
                "id" to id, "name" to name, "version" to version, "description" to description, "author" to author,
                "category" to category, "permissions" to permissions, "entryPoint" to entryPoint, "iconName" to iconName,
                "minAppVersion" to minAppVersion, "requiredSecrets" to requiredSecrets,
            ),
        ) as Scriptable
    }

    /** A failed request throws, so the calling plugin tool fails unless the script catches it. */
    private fun http(url: String, options: Map<*, *>?): Map<String, Any?> {
        // Method is upper-cased, so "post" sends POST.
        val method = options?.get("method")?.let(Context::toString)?.uppercase() ?: "GET"
        // Undefined header values become null before mapValuesNotNull runs; the remaining values
        // are turned into text.
        val headers = (options?.get("headers") as? Map<*, *>).orEmpty().entries
            .associate { (key, value) -> key.toString() to value?.takeUnless { it == Undefined.instance } }
            .mapValuesNotNull { it.value }
            .mapValues { Context.toString(it.value) }
        val contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value
        // With no body given, POST, PUT and PATCH get an empty body, because OkHttp rejects them
        // without one. An object or array is sent as JSON, defaulting to application/json, and
        // anything else is sent as text.
        val body = when (val raw = options?.get("body")) {
            null, Undefined.instance -> if (method in setOf("POST", "PUT", "PATCH")) "".toRequestBody(contentType?.toMediaTypeOrNull()) else null
            is Map<*, *>, is List<*> -> fromJs(raw).toString().toRequestBody((contentType ?: "application/json").toMediaTypeOrNull())
            else -> Context.toString(raw).toRequestBody((contentType ?: "text/plain; charset=utf-8").toMediaTypeOrNull())
        }
        val request = Request.Builder().url(url).headers(headers.toHeaders()).method(method, body).build()
        // Blocks the script thread; use closes the response. Repeated headers are joined by ", ",
        // and the body is cut to MAX_PLUGIN_HTTP_BODY_CHARS.
        return callFactory.newCall(request).execute().use { response ->
            mapOf(
                "status" to response.code,
                "ok" to response.isSuccessful,
                "headers" to response.headers.toMultimap().mapValues { it.value.joinToString(", ") },
                "body" to response.body?.string().orEmpty().take(MAX_PLUGIN_HTTP_BODY_CHARS),
            )
        }
    }

    /**
     * Nested calls run on the calling thread, so the depth is counted per thread; a call deeper
     * than MAX_PLUGIN_CALL_DEPTH throws.
     */
    private fun callNestedTool(name: String, arguments: Any?): String {
        // The check runs before the increment, e.g. with a limit of 3, depths 0 to 2 may call on
        // and a fourth level throws.
        val depth = callDepth.get()
        check(depth < MAX_PLUGIN_CALL_DEPTH) { "Plugin tool call depth exceeded ($MAX_PLUGIN_CALL_DEPTH)." }
        // Non-object arguments become {}; _conversation_id overrides any key of that name the
        // script set.
        val payload = (fromJs(arguments) as? JsonObject ?: JsonObject(emptyMap())).let { args ->
            conversationId?.let { JsonObject(args + ("_conversation_id" to JsonPrimitive(it))) } ?: args
        }
        callDepth.set(depth + 1)
        try {
            // The finally restores the previous depth even when the tool throws.
            return runBlocking {
                callTool(ToolCallRequest(id = "plugin-${UUID.randomUUID()}", name = name, arguments = payload.toString()))
            }.content
        } finally {
            callDepth.set(depth)
        }
    }

    /**
     * A missing, unreadable or non-object file reads as empty storage.
     */
    private fun readStorage(): Map<String, JsonElement> =
        runCatching { json.parseToJsonElement(storageFile.readText()).jsonObject }.getOrDefault(emptyMap())

    private fun writeStorage(update: (MutableMap<String, JsonElement>) -> Unit) {
        val values = readStorage().toMutableMap().also(update)
        storageFile.parentFile?.mkdirs()
        storageFile.writeText(json.encodeToString(JsonObject.serializer(), JsonObject(values)))
    }

    /** Whole numbers become integers, so {count: 3} reaches a tool as 3, not 3.0. */
    private fun fromJs(value: Any?): JsonElement =
        when (value) {
            // The ±9e15 bound keeps to integers a double holds exactly, so 2.5 or 1e20 stay
            // doubles.
            null, Undefined.instance -> JsonNull
            is Map<*, *> -> JsonObject(value.entries.associate { (key, item) -> key.toString() to fromJs(item) })
            is List<*> -> JsonArray(value.map(::fromJs))
            is Boolean -> JsonPrimitive(value)
            is Number -> value.toDouble().let { if (it % 1.0 == 0.0 && it in -9.0e15..9.0e15) JsonPrimitive(it.toLong()) else JsonPrimitive(it) }
            else -> JsonPrimitive(Context.toString(value))
        }

    private fun toJs(value: Any?): Any? =
        when (value) {
            // JsonObject and JsonArray are a Map and a List, so they become NativeObject and
            // NativeArray; other Kotlin values pass through unchanged.
            null, JsonNull -> null
            is JsonPrimitive -> if (value.isString) value.content else value.booleanOrNull ?: value.doubleOrNull ?: value.content
            is Map<*, *> -> NativeObject().also { obj -> value.forEach { (key, item) -> obj.put(key.toString(), obj, toJs(item)) } }
            is List<*> -> NativeArray(value.map(::toJs).toTypedArray())
            else -> value
        }

    private companion object {
        /**
         * Shared by every sandbox on the same thread.
         */
        val callDepth: ThreadLocal<Int> = ThreadLocal.withInitial { 0 }
    }
}
