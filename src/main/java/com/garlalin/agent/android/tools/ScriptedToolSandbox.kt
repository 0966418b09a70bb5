/*
 * Provides the Kotlin side of a scripted tool's JavaScript globals under Rhino. Each build*Object
 * method returns a plain object whose functions are Kotlin lambdas wrapped by jsObject. Conversion
 * helpers move values between JS, Kotlin and JSON. kv and db data are whole JSON files in the
 * tool's folder, read and rewritten under one lock that every sandbox in the process shares. fs
 * and image paths pass through resolve. Kotlin exceptions inside these functions reach the script
 * as JS Errors it can catch. toScriptable and newObject use the running script's scope when a
 * Rhino call is active; outside one they fall back to bare NativeObject and NativeArray.
 */
package com.garlalin.agent.android.tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import com.garlalin.agent.android.core.runtime.ToolCallRequest
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.state.ScriptedToolDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.Wrapper

/**
 * The globals one run of a scripted tool sees (see CreateToolTool's api_reference): HTTP,
 * call_tool, and kv, fs and db storage that live under rootDir/<tool name>, private to the tool;
 * fs and image paths are relative to its files/ folder and may not leave it.
 */
internal class ScriptedToolSandbox(
    definition: ScriptedToolDefinition,
    rootDir: File,
    private val callFactory: Call.Factory,
    private val toolCaller: suspend (ToolCallRequest) -> ToolResult,
    private val conversationId: String?,
    private val depth: Int,
    private val json: Json,
    private val secrets: Map<String, String>,
    private val deviceInfo: ScriptedToolDeviceInfo,
    private val deviceController: ScriptedToolDeviceController,
) {
    /**
     * The tool's folder is named through sanitizeToolName. kv.json, db.json and files/ all live
     * inside it, so two tools never share storage.
     */
    private val toolDir = File(rootDir, sanitizeToolName(definition.name))
    private val filesRoot = File(toolDir, "files")
    private val kvFile = File(toolDir, "kv.json")
    private val dbFile = File(toolDir, "db.json")

    /** Returns {status, headers, body, error}; a request that fails gives status 0 and the error. */
    fun http(url: String, options: Map<String, Any?>): Map<String, Any?> {
        // Every failure in this block is caught: a bad URL, an invalid header, an I/O error or a
        // body read. The script therefore tests error instead of wrapping the call in try/catch.
        return try {
            // method defaults to GET and is upper-cased, so 'post' is sent as POST.
            val method = options["method"]?.toString()?.uppercase() ?: "GET"
            // Header names and values become strings, and a null value becomes an empty header
            // value.
            val headers = (options["headers"] as? Map<*, *>).orEmpty()
                .entries.associate { (key, value) -> key.toString() to value?.toString().orEmpty() }
            // Content-Type is looked up without regard to case; it chooses the media type of the
            // body.
            val contentType = headers.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value
            // Objects and arrays are sent as JSON, defaulting to application/json. Any other value
            // is sent as text, defaulting to text/plain; charset=utf-8. With no body, POST, PUT
            // and PATCH get an empty one, because OkHttp refuses those methods without a body.
            // Other methods send none.
            val body = when (val raw = options["body"]) {
                null -> null
                is Map<*, *>, is List<*> -> toJson(raw).toString()
                    .toRequestBody((contentType ?: "application/json").toMediaTypeOrNull())
                else -> raw.toString().toRequestBody((contentType ?: "text/plain; charset=utf-8").toMediaTypeOrNull())
            } ?: if (method in setOf("POST", "PUT", "PATCH")) "".toRequestBody(contentType?.toMediaTypeOrNull()) else null
            val request = Request.Builder().url(url).headers(headers.toHeaders()).method(method, body).build()
            // use closes the response once the body has been read. The body is cut to
            // MAX_HTTP_BODY_CHARS characters, and repeated headers are joined with ', '.
            callFactory.newCall(request).execute().use { response ->
                mapOf(
                    "status" to response.code,
                    "headers" to response.headers.toMultimap().mapValues { it.value.joinToString(", ") },
                    "body" to response.body?.string().orEmpty().take(MAX_HTTP_BODY_CHARS),
                    "error" to null,
                )
            }
        } catch (error: Exception) {
            mapOf("status" to 0, "headers" to emptyMap<String, String>(), "body" to "", "error" to (error.message ?: error::class.java.simpleName))
        }
    }

    /** JS values as text: null and undefined give "", objects and arrays give JSON. */
    fun asString(value: Any?): String =
        when (value) {
            // Rhino strings can arrive as any CharSequence, not only String, so they are matched
            // as CharSequence and converted.
            null, Undefined.instance -> ""
            is CharSequence -> value.toString()
            is NativeObject, is NativeArray -> toJson(fromJs(value)).toString()
            else -> Context.toString(value)
        }

    /**
     * Numeric ids, such as array-like keys, are read by index and all others by name. Keys always
     * come out as text. Values go through fromJs, so nested objects become maps and nested arrays
     * become lists.
     */
    fun asMap(value: NativeObject): Map<String, Any?> =
        value.ids.associate { id ->
            val property = if (id is Number) ScriptableObject.getProperty(value, id.toInt()) else ScriptableObject.getProperty(value, id.toString())
            id.toString() to fromJs(property)
        }

    /**
     * JSON and Kotlin maps, lists and values as JS values. While a script runs, objects and arrays
     * get the script's Object and Array prototypes, so kv.keys().forEach and the like work.
     */
    fun toScriptable(value: Any?): Any? =
        when (value) {
            // JSON strings stay text. Other primitives become a Boolean if they are exactly true
            // or false, otherwise a Double, otherwise their text. For example, JSON 3 becomes 3.0
            // in JS. Kotlin numbers also become doubles, matching JS numbers.
            null, JsonNull -> null
            is JsonPrimitive -> if (value.isString) value.content else value.content.toBooleanStrictOrNull() ?: value.content.toDoubleOrNull() ?: value.content
            is JsonArray -> toScriptable(value.toList())
            is Map<*, *> -> newObject().also { target ->
                value.forEach { (key, item) -> if (key != null) ScriptableObject.putProperty(target, key.toString(), toScriptable(item)) }
            }
            is List<*> -> {
                // Inside a script call, the array is created in the top call scope so it gets
                // Array.prototype. With no active call, a bare NativeArray is made instead.
                val cx = Context.getCurrentContext()
                val items = value.map(::toScriptable).toTypedArray<Any?>()
                if (cx != null && ScriptRuntime.hasTopCall(cx)) cx.newArray(ScriptRuntime.getTopCallScope(cx), items) else NativeArray(items)
            }
            is String, is Boolean -> value
            is Number -> value.toDouble()
            else -> value.toString()
        }

    /**
     * Each value goes through toJson, so whole JS numbers come out as JSON integers.
     */
    fun mapToJsonObject(value: Map<String, Any?>): JsonObject = JsonObject(value.mapValues { toJson(it.value) })

    /** Text that is not a JSON object is passed on as {"value": text}. */
    fun parseJsonObject(text: String): JsonObject =
        runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse { buildJsonObject { put("value", text) } }

    /**
     * Runs another tool by name and returns its text. The call carries this run's conversation and
     * the next nesting depth, which the scripted runtime refuses past its limit.
     */
    fun callTool(name: String, arguments: JsonObject): String {
        // The script's arguments are copied first. _scripted_depth and, when known,
        // _conversation_id are written last, so they replace any same-named keys the script
        // passed.
        val payload = buildJsonObject {
            arguments.forEach { (key, value) -> put(key, value) }
            put("_scripted_depth", depth + 1)
            conversationId?.let { put("_conversation_id", it) }
        }
        // Rhino functions are synchronous, so the script's thread blocks here until the nested
        // tool returns.
        val result = runBlocking {
            // Every nested call gets a fresh random id.
            toolCaller(ToolCallRequest(id = "scripted-${UUID.randomUUID()}", name = name, arguments = payload.toString()))
        }
        // Only result.content reaches the script; whether the nested tool failed is not passed on
        // as a separate value.
        return result.content
    }

    /**
     * kv holds text only. set turns any value into text through asString, so an object is stored
     * as JSON text and comes back from get as a string. get on a missing key gives null.
     */
    fun buildKvObject(): Scriptable = jsObject(
        "get" to { args -> readStringMap(kvFile)[key(args)] },
        "set" to { args ->
            val key = key(args)
            val value = asString(args.getOrNull(1))
            // The whole file is read, changed and rewritten under storageLock.
            updateStringMap(kvFile) { it[key] = value }
            true
        },
        "delete" to { args ->
            val key = key(args)
            // removed is set inside the locked update. The file is rewritten even when the key was
            // absent.
            var removed = false
            updateStringMap(kvFile) { removed = it.remove(key) != null }
            removed
        },
        "keys" to { _ -> toScriptable(readStringMap(kvFile).keys.toList()) },
        "clear" to { _ ->
            synchronized(storageLock) { kvFile.delete() }
            // clear deletes kv.json and reports true even if there was no file. Later reads of the
            // missing file give an empty map.
            true
        },
    )

    /**
     * Every fs path goes through resolve, so a path that resolves outside files/ raises a JS Error
     * before any disk access.
     */
    fun buildFsObject(): Scriptable = jsObject(
        "read" to { args ->
            val file = resolve(args.getOrNull(0))
            // read fails both for a missing path and for a directory.
            if (!file.isFile) fail("File not found: ${asString(args.getOrNull(0))}")
            file.readText()
        },
        "write" to { args ->
            val file = resolve(args.getOrNull(0))
            // write and append create missing parent folders first; Kotlin writes the text as
            // UTF-8.
            file.parentFile?.mkdirs()
            file.writeText(asString(args.getOrNull(1)))
            true
        },
        "append" to { args ->
            val file = resolve(args.getOrNull(0))
            file.parentFile?.mkdirs()
            file.appendText(asString(args.getOrNull(1)))
            true
        },
        "delete" to { args ->
            val file = resolve(args.getOrNull(0))
            // A directory is removed with its contents. The result is whether the delete
            // succeeded, so a missing path gives false.
            if (file.isDirectory) file.deleteRecursively() else file.delete()
        },
        "list" to { args ->
            val dir = resolve(args.getOrNull(0)?.takeUnless { it == Undefined.instance } ?: ".")
            toScriptable(dir.list()?.sorted().orEmpty())
        },
        "exists" to { args -> resolve(args.getOrNull(0)).exists() },
        "mkdir" to { args -> resolve(args.getOrNull(0)).let { it.mkdirs() || it.isDirectory } },
        "size" to { args -> resolve(args.getOrNull(0)).length().toDouble() },
    )

    /**
     * db keeps every table in db.json as one JSON object mapping table names to arrays of row
     * objects. Each call reads the whole file, and each change rewrites it.
     */
    fun buildDbObject(): Scriptable = jsObject(
        "tables" to { _ -> toScriptable(readTables().keys.sorted()) },
        "select" to { args ->
            val where = whereOf(args.getOrNull(1))
            // A missing table gives no rows, and a missing where object matches every row.
            toScriptable(readTables()[tableName(args)].orEmpty().filter { matches(it, where) })
        },
        "insert" to { args ->
            val table = tableName(args)
            // A non-object row is refused. A row without an id gets a random UUID id, placed as
            // its first key.
            val row = (args.getOrNull(1) as? NativeObject)?.let { mapToJsonObject(asMap(it)) } ?: fail("db.insert needs a row object.")
            val stored = if (row.containsKey("id")) row else JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString())) + row)
            updateTables { it[table] = it[table].orEmpty() + stored }
            toScriptable(stored)
        },
        "update" to { args ->
            val table = tableName(args)
            val where = whereOf(args.getOrNull(1))
            // Each matching row is merged with the patch, with patch keys winning. The count is
            // the number of rows that matched, set inside the locked update.
            val patch = (args.getOrNull(2) as? NativeObject)?.let { mapToJsonObject(asMap(it)) } ?: fail("db.update needs a patch object.")
            var count = 0
            updateTables { tables ->
                tables[table] = tables[table].orEmpty().map { row ->
                    if (matches(row, where)) JsonObject(row + patch).also { count++ } else row
                }
            }
            count
        },
        "delete" to { args ->
            val table = tableName(args)
            val where = whereOf(args.getOrNull(1))
            var count = 0
            updateTables { tables ->
                val rows = tables[table].orEmpty()
                tables[table] = rows.filterNot { matches(it, where) }
                // count is the number of rows removed. The named table is written back even when
                // it did not exist, so afterwards it appears in tables() with no rows.
                count = rows.size - tables.getValue(table).size
            }
            count
        },
        "clear" to { args ->
            val table = args.getOrNull(0)?.takeUnless { it == Undefined.instance }?.let { tableName(args) }
            // With no argument or undefined, clear empties every table and returns the total row
            // count. With a name, it drops that table and returns its row count, or 0 if the table
            // was absent.
            var count = 0
            updateTables { tables ->
                if (table == null) {
                    count = tables.values.sumOf { it.size }
                    tables.clear()
                } else {
                    count = tables.remove(table)?.size ?: 0
                }
            }
            count
        },
    )

    /**
     * Images move between the script and Kotlin as base64 text. Every function that takes image
     * data accepts plain base64 or a data: URI, and every result is PNG base64 unless toJpeg is
     * used. toFile(data, path) takes its arguments in the opposite order from writeBase64(path,
     * data).
     */
    fun buildImageObject(): Scriptable = jsObject(
        "info" to { args ->
            val source = asString(args.getOrNull(0))
            // info first tries the argument as a sandbox path. If resolve refuses it, or it is not
            // a file there, the argument is treated as base64 image data instead.
            val file = runCatching { resolve(source) }.getOrNull()?.takeIf { it.isFile }
            if (file != null) {
                // Only the header is decoded to get the size, and the result also carries the
                // file's name, byte size and modification time.
                val bounds = imageBounds(file.readBytes())
                toScriptable(mapOf("path" to source, "name" to file.name, "size" to file.length(), "width" to bounds.first, "height" to bounds.second, "modified" to file.lastModified()))
            } else {
                val bytes = decodeBase64(source)
                val bounds = imageBounds(bytes)
                toScriptable(mapOf("width" to bounds.first, "height" to bounds.second, "size" to bytes.size))
            }
        },
        "base64" to { args -> readImageFile(args.getOrNull(0)) },
        "fromFile" to { args -> readImageFile(args.getOrNull(0)) },
        "writeBase64" to { args -> writeImageFile(args.getOrNull(0), args.getOrNull(1)) },
        "toFile" to { args -> writeImageFile(args.getOrNull(1), args.getOrNull(0)) },
        "fromURL" to { args ->
            val request = Request.Builder().url(asString(args.getOrNull(0))).build()
            // fromURL sends a plain GET with no headers and fails on any non-success status. An
            // empty body gives ''.
            callFactory.newCall(request).execute().use { response ->
                if (!response.isSuccessful) fail("Image download failed: HTTP ${response.code}")
                Base64.getEncoder().encodeToString(response.body?.bytes() ?: ByteArray(0))
            }
        },
        "resize" to { args ->
            val bitmap = decodeBitmap(args.getOrNull(0))
            // A width is required, and it may be given as a number or as numeric text.
            val width = number(args.getOrNull(1))?.toInt() ?: fail("image.resize needs a width.")
            // With no height, the aspect ratio is kept. For example, 400x300 resized to width 200
            // gets 300*200/400 = 150. The product is computed as a Long so large sizes do not
            // overflow, and any size below 1 is raised to 1.
            val height = number(args.getOrNull(2))?.toInt() ?: (bitmap.height.toLong() * width / bitmap.width).toInt()
            encodeBitmap(Bitmap.createScaledBitmap(bitmap, width.coerceAtLeast(1), height.coerceAtLeast(1), true))
        },
        "crop" to { args ->
            val bitmap = decodeBitmap(args.getOrNull(0))
            // Missing offsets start at the top-left corner, and a missing width or height takes
            // the rest of the image from x or y. Bitmap.createBitmap throws when the rectangle
            // leaves the image, and that reaches the script as an Error.
            val x = number(args.getOrNull(1))?.toInt() ?: 0
            val y = number(args.getOrNull(2))?.toInt() ?: 0
            val width = number(args.getOrNull(3))?.toInt() ?: (bitmap.width - x)
            val height = number(args.getOrNull(4))?.toInt() ?: (bitmap.height - y)
            encodeBitmap(Bitmap.createBitmap(bitmap, x, y, width, height))
        },
        "rotate" to { args ->
            val bitmap = decodeBitmap(args.getOrNull(0))
            // The default rotation is 90 degrees. The output is sized to the rotated bounds, so
            // 100x50 rotated by 90 becomes 50x100.
            val matrix = Matrix().apply { postRotate((number(args.getOrNull(1)) ?: 90.0).toFloat()) }
            encodeBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true))
        },
        "flip" to { args ->
            val bitmap = decodeBitmap(args.getOrNull(0))
            val vertical = asString(args.getOrNull(1)).equals("vertical", ignoreCase = true)
            // Any second argument other than 'vertical', in any case, flips horizontally.
            val matrix = Matrix().apply { if (vertical) postScale(1f, -1f) else postScale(-1f, 1f) }
            encodeBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true))
        },
        "grayscale" to { args ->
            val bitmap = decodeBitmap(args.getOrNull(0))
            // A fresh ARGB_8888 bitmap is drawn through a zero-saturation colour matrix, which
            // removes colour while keeping alpha.
            val gray = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) }
            Canvas(gray).drawBitmap(bitmap, 0f, 0f, paint)
            encodeBitmap(gray)
        },
        "toJpeg" to { args ->
            val quality = number(args.getOrNull(1))?.toInt()?.coerceIn(0, 100) ?: 90
            // Quality is clamped to 0..100 and defaults to 90. This is the only function that
            // produces JPEG; the others produce PNG.
            encodeBitmap(decodeBitmap(args.getOrNull(0)), Bitmap.CompressFormat.JPEG, quality)
        },
        "formatInfo" to { args ->
            val file = resolve(args.getOrNull(0))
            if (!file.isFile) fail("File not found: ${asString(args.getOrNull(0))}")
            val bytes = file.readBytes()
            val bounds = imageBounds(bytes)
            // type comes from imageType, which reads the leading bytes. Width and height are -1
            // when the header cannot be read.
            toScriptable(mapOf("type" to imageType(bytes), "width" to bounds.first, "height" to bounds.second, "size" to bytes.size))
        },
    )

    /**
     * Most getters return the values captured in deviceInfo. screenSize and the screenSize inside
     * info share screenSize(). The clipboard is read live through the controller first.
     */
    fun buildDeviceObject(): Scriptable = jsObject(
        "platform" to { _ -> deviceInfo.platform },
        "locale" to { _ -> deviceInfo.locale },
        "timezone" to { _ -> deviceInfo.timezone },
        "model" to { _ -> deviceInfo.model },
        "systemName" to { _ -> deviceInfo.systemName },
        "systemVersion" to { _ -> deviceInfo.systemVersion },
        "batteryLevel" to { _ -> deviceInfo.batteryLevel },
        "isCharging" to { _ -> deviceInfo.isCharging },
        "networkType" to { _ -> deviceInfo.networkType },
        "screenSize" to { _ -> toScriptable(screenSize()) },
        "clipboard" to { _ -> clipboardText() },
        "info" to { _ ->
            toScriptable(
                mapOf(
                    "platform" to deviceInfo.platform,
                    "locale" to deviceInfo.locale,
                    "timezone" to deviceInfo.timezone,
                    "appVersion" to deviceInfo.appVersion,
                    "manufacturer" to deviceInfo.manufacturer,
                    "model" to deviceInfo.model,
                    "osVersion" to deviceInfo.osVersion,
                    "systemName" to deviceInfo.systemName,
                    "systemVersion" to deviceInfo.systemVersion,
                    "batteryLevel" to deviceInfo.batteryLevel,
                    "isCharging" to deviceInfo.isCharging,
                    "networkType" to deviceInfo.networkType,
                    "screenSize" to screenSize(),
                    "clipboardText" to clipboardText(),
                ),
            )
        },
        "setClipboard" to { args -> deviceController.setClipboard(asString(args.getOrNull(0))) },
        "shareText" to { args -> deviceController.shareText(asString(args.getOrNull(0))) },
        "openUrl" to { args -> deviceController.openUrl(asString(args.getOrNull(0))) },
        // haptic('impact', 'heavy'), haptic('notification', 'error') or haptic({action, style, type, intensity, duration}).
        "haptic" to { args ->
            val first = args.getOrNull(0)
            // When the first argument is an object, its action, style and type are used whenever
            // they are present.
            val options = (first as? NativeObject)?.let(::asMap) ?: emptyMap()
            // A string first argument is the action, and no first argument gives impact.
            val action = options["action"]?.toString() ?: asString(first).ifBlank { "impact" }
            // The second argument becomes the style for impact or the type for notification; other
            // actions ignore it. intensity and duration are read only from an options object and
            // only when they are numbers, and durationSeconds is accepted as the duration.
            val detail = args.getOrNull(1)?.takeUnless { it == Undefined.instance }?.let(::asString)
            deviceController.performHaptic(
                HapticCommand(
                    action = action,
                    style = options["style"]?.toString() ?: detail.takeIf { action == "impact" },
                    type = options["type"]?.toString() ?: detail.takeIf { action == "notification" },
                    intensity = (options["intensity"] as? Number)?.toDouble(),
                    durationSeconds = ((options["duration"] ?: options["durationSeconds"]) as? Number)?.toDouble(),
                ),
            )
        },
    )

    /**
     * Text arguments are hashed as UTF-8 bytes, and digests come back as lowercase hex.
     */
    fun buildCryptoObject(): Scriptable = jsObject(
        "sha256" to { args -> hex(MessageDigest.getInstance("SHA-256").digest(asString(args.getOrNull(0)).toByteArray())) },
        "md5" to { args -> hex(MessageDigest.getInstance("MD5").digest(asString(args.getOrNull(0)).toByteArray())) },
        // hmac(key, message, algorithm?) with sha256 unless sha1, sha512 or md5 is named.
        "hmac" to { args ->
            val algorithm = "Hmac" + asString(args.getOrNull(2)).ifBlank { "sha256" }.uppercase()
            // The name is upper-cased and prefixed, so hmac(k, m) uses HmacSHA256 and 'sha512'
            // gives HmacSHA512. An unknown name makes Mac.getInstance throw, and that reaches the
            // script as an Error.
            val mac = Mac.getInstance(algorithm)
            mac.init(SecretKeySpec(asString(args.getOrNull(0)).toByteArray(), algorithm))
            hex(mac.doFinal(asString(args.getOrNull(1)).toByteArray()))
        },
        "base64encode" to { args -> Base64.getEncoder().encodeToString(asString(args.getOrNull(0)).toByteArray()) },
        "base64decode" to { args -> String(decodeBase64(asString(args.getOrNull(0)))) },
        "uuid" to { _ -> UUID.randomUUID().toString() },
        // randomHex(bytes?) gives twice as many hex digits as bytes, 16 bytes by default.
        "randomHex" to { args ->
            hex(ByteArray((number(args.getOrNull(0))?.toInt() ?: 16).coerceIn(1, 1024)).also { SecureRandom().nextBytes(it) })
        },
    )

    /**
     * Regex helpers over HTML text. stripTags removes script and style blocks and comments first
     * so their contents do not survive as text, then turns every other tag into a space, decodes
     * entities and collapses whitespace. links returns {href, text} for each <a> with a quoted
     * href, with inner tags in the text replaced by spaces.
     */
    fun buildHtmlObject(): Scriptable = jsObject(
        "stripTags" to { args ->
            decodeEntities(
                asString(args.getOrNull(0))
                    .replace(Regex("<script[^>]*>[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
                    .replace(Regex("<style[^>]*>[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ")
                    .replace(Regex("<!--[\\s\\S]*?-->"), " ")
                    .replace(Regex("<[^>]+>"), " "),
            ).replace(Regex("\\s+"), " ").trim()
        },
        "links" to { args ->
            val links = Regex("<a\\s[^>]*href=[\"']([^\"']+)[\"'][^>]*>([\\s\\S]*?)</a>", RegexOption.IGNORE_CASE)
                .findAll(asString(args.getOrNull(0)))
                .map { match ->
                    mapOf(
                        "href" to decodeEntities(match.groupValues[1]),
                        "text" to decodeEntities(match.groupValues[2].replace(Regex("<[^>]+>"), " ")).replace(Regex("\\s+"), " ").trim(),
                    )
                }
                .toList()
            toScriptable(links)
        },
        // meta(html) gives the page title and every <meta name|property=... content=...> pair.
        "meta" to { args ->
            val html = asString(args.getOrNull(0))
            // linkedMapOf keeps the title first and the meta tags in page order. A later meta with
            // the same name replaces the earlier value but keeps its position.
            val meta = linkedMapOf<String, Any?>()
            Regex("<title[^>]*>([\\s\\S]*?)</title>", RegexOption.IGNORE_CASE).find(html)?.let {
                meta["title"] = decodeEntities(it.groupValues[1]).trim()
            }
            // name is preferred over property. A tag with neither, or with no quoted content, is
            // skipped.
            Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE).findAll(html).forEach { tag ->
                val name = attribute(tag.value, "name") ?: attribute(tag.value, "property") ?: return@forEach
                val content = attribute(tag.value, "content") ?: return@forEach
                meta[name] = decodeEntities(content)
            }
            toScriptable(meta)
        },
    )

    /**
     * Secrets become a JS object of strings. The cast holds because toScriptable always turns a
     * Map into a Scriptable.
     */
    fun buildSecretsObject(): Scriptable = toScriptable(secrets) as Scriptable

    /**
     * Each lambda receives Rhino's raw argument array. Arguments the script left out are read with
     * getOrNull and come through as null.
     */
    private fun jsObject(vararg functions: Pair<String, (Array<Any?>) -> Any?>): Scriptable {
        val target = NativeObject()
        functions.forEach { (name, body) ->
            ScriptableObject.putProperty(
                target,
                name,
                object : BaseFunction() {
                    override fun call(cx: Context?, scope: Scriptable?, thisObj: Scriptable?, args: Array<Any?>): Any? =
                        try {
                            body(args)
                        } catch (error: RhinoException) {
                            // Rhino errors, including those built by fail, pass through unchanged
                            // so the script sees the original message.
                            throw error
                        } catch (error: Exception) {
                            // Failures reach the script as a JS Error it can catch.
                            fail(error.message ?: error::class.java.simpleName)
                        }
                },
            )
        }
        return target
    }

    /**
     * Uses the same rule as arrays in toScriptable: the object is made in the running script's
     * scope so it gets Object.prototype, and is a bare NativeObject otherwise.
     */
    private fun newObject(): Scriptable {
        val cx = Context.getCurrentContext()
        return if (cx != null && ScriptRuntime.hasTopCall(cx)) cx.newObject(ScriptRuntime.getTopCallScope(cx)) else NativeObject()
    }

    /**
     * constructError builds a JS Error and throws it as a Rhino exception, so a script try/catch
     * receives an Error with this message.
     */
    private fun fail(message: String): Nothing = throw ScriptRuntime.constructError("Error", message)

    /**
     * This is the reverse of toScriptable. Wrapped Java objects are unwrapped, arrays become
     * lists, objects become maps, numbers and booleans stay as they are, and anything else becomes
     * text.
     */
    private fun fromJs(value: Any?): Any? =
        when (value) {
            null, Undefined.instance -> null
            is Wrapper -> fromJs(value.unwrap())
            is NativeArray -> (0 until value.length.toInt()).map { fromJs(value.get(it, value)) }
            is NativeObject -> asMap(value)
            is CharSequence -> value.toString()
            is Number, is Boolean -> value
            else -> Context.toString(value)
        }

    /**
     * Maps, lists and JS objects are converted recursively, and unknown types become their text.
     * Whole numbers below 9e15 in size become JSON longs while others stay doubles: 3.0 gives 3,
     * 2.5 gives 2.5 and 1e16 stays a double.
     */
    private fun toJson(value: Any?): JsonElement =
        when (value) {
            null -> JsonNull
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            // JS numbers are doubles; whole ones are written without a fraction so 3 stays 3.
            is Number -> value.toDouble().let { number ->
                if (number % 1.0 == 0.0 && kotlin.math.abs(number) < 9.0E15) JsonPrimitive(number.toLong()) else JsonPrimitive(number)
            }
            is Map<*, *> -> JsonObject(value.entries.associate { (key, item) -> key.toString() to toJson(item) })
            is List<*> -> JsonArray(value.map(::toJson))
            is NativeObject, is NativeArray -> toJson(fromJs(value))
            else -> JsonPrimitive(value.toString())
        }

    /**
     * asString turns a missing or undefined key into '', which fails with 'Missing key.'.
     */
    private fun key(args: Array<Any?>): String = asString(args.getOrNull(0)).ifEmpty { fail("Missing key.") }

    /**
     * Numbers pass through as doubles and text such as '12' is parsed. Anything else gives null,
     * so callers apply their own default.
     */
    private fun number(value: Any?): Double? =
        when (value) {
            null, Undefined.instance -> null
            is Number -> value.toDouble()
            else -> asString(value).toDoubleOrNull()
        }

    /** A path inside the tool's files/ folder; anything that resolves outside it is refused. */
    private fun resolve(path: Any?): File {
        // Both paths are canonical, so '..' segments and symlinks are resolved before the check.
        // Adding the separator stops a sibling such as files2 from passing as inside files. An
        // empty path resolves to files/ itself.
        val root = filesRoot.canonicalFile
        val file = File(root, asString(path)).canonicalFile
        if (file != root && !file.path.startsWith(root.path + File.separator)) {
            fail("Path '${asString(path)}' is outside the tool's sandbox.")
        }
        return file
    }

    /**
     * A missing file reads as an empty map. Every value has to be a JSON primitive, which is how
     * updateStringMap writes them.
     */
    private fun readStringMap(file: File): Map<String, String> = synchronized(storageLock) {
        if (!file.isFile) return emptyMap()
        json.parseToJsonElement(file.readText()).jsonObject.mapValues { (it.value as JsonPrimitive).content }
    }

    /**
     * The read, change and write happen under one lock, so a concurrent set from another run
     * cannot be lost between them. readStringMap takes the same lock again, which synchronized
     * allows.
     */
    private fun updateStringMap(file: File, change: (MutableMap<String, String>) -> Unit) = synchronized(storageLock) {
        val values = readStringMap(file).toMutableMap()
        change(values)
        file.parentFile?.mkdirs()
        file.writeText(JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString())
    }

    /**
     * Names are lower-cased and every other character becomes _, so 'My Table!' becomes
     * 'my_table_' and 'My Table' and 'my_table' name the same table.
     */
    private fun tableName(args: Array<Any?>): String =
        asString(args.getOrNull(0)).lowercase().replace(Regex("[^a-z0-9_-]"), "_").ifEmpty { fail("Missing table name.") }

    /**
     * A where that is not an object, including undefined, means no filter.
     */
    private fun whereOf(value: Any?): JsonObject? = (value as? NativeObject)?.let { mapToJsonObject(asMap(it)) }

    /**
     * Each where key must be present in the row with an equal JSON value. Values from the script
     * pass through toJson on both sides, so whole numbers compare as integers.
     */
    private fun matches(row: JsonObject, where: JsonObject?): Boolean = where == null || where.all { (key, value) -> row[key] == value }

    private fun readTables(): Map<String, List<JsonObject>> = synchronized(storageLock) {
        if (!dbFile.isFile) return emptyMap()
        json.parseToJsonElement(dbFile.readText()).jsonObject.mapValues { (_, rows) -> (rows as JsonArray).map { it.jsonObject } }
    }

    /**
     * This is the same locked read-modify-write as updateStringMap, applied to db.json.
     */
    private fun updateTables(change: (MutableMap<String, List<JsonObject>>) -> Unit) = synchronized(storageLock) {
        val tables = readTables().toMutableMap()
        change(tables)
        dbFile.parentFile?.mkdirs()
        dbFile.writeText(JsonObject(tables.mapValues { JsonArray(it.value) }).toString())
    }

    private fun readImageFile(path: Any?): String {
        val file = resolve(path)
        if (!file.isFile) fail("File not found: ${asString(path)}")
        return Base64.getEncoder().encodeToString(file.readBytes())
    }

    /**
     * Any existing file is overwritten, and missing parent folders are created first.
     */
    private fun writeImageFile(path: Any?, encoded: Any?): Boolean {
        val file = resolve(path)
        file.parentFile?.mkdirs()
        file.writeBytes(decodeBase64(asString(encoded)))
        return true
    }

    /** Accepts plain base64 or a data: URI. */
    private fun decodeBase64(value: String): ByteArray = Base64.getMimeDecoder().decode(value.substringAfter("base64,").trim())

    /**
     * BitmapFactory returns null for data it cannot decode, and that becomes a JS Error.
     */
    private fun decodeBitmap(value: Any?): Bitmap {
        val bytes = decodeBase64(asString(value))
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: fail("Not a decodable image.")
    }

    /**
     * PNG is lossless and ignores quality; only toJpeg passes another format.
     */
    private fun encodeBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, quality: Int = 100): String {
        val output = ByteArrayOutputStream()
        bitmap.compress(format, quality, output)
        return Base64.getEncoder().encodeToString(output.toByteArray())
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixels are allocated. outWidth and outHeight
     * stay -1 when the data is not an image.
     */
    private fun imageBounds(bytes: ByteArray): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return options.outWidth to options.outHeight
    }

    /**
     * Compares the leading bytes against fixed signatures in order and returns the first match.
     * Data shorter than a signature never matches it. The last check looks for the text WEBP at
     * byte offset 8.
     */
    private fun imageType(bytes: ByteArray): String {
        fun startsWith(vararg prefix: Int) = bytes.size >= prefix.size && prefix.indices.all { bytes[it].toInt() and 0xFF == prefix[it] }
        return when {
            startsWith(0x89, 0x50, 0x4E, 0x47) -> "png"
            startsWith(0xFF, 0xD8, 0xFF) -> "jpeg"
            startsWith(0x47, 0x49, 0x46) -> "gif"
            startsWith(0x42, 0x4D) -> "bmp"
            bytes.size >= 12 && String(bytes, 8, 4) == "WEBP" -> "webp"
            else -> "unknown"
        }
    }

    private fun screenSize(): Map<String, Int> = mapOf("width" to deviceInfo.screenWidth, "height" to deviceInfo.screenHeight)

    /**
     * The live clipboard from the controller comes first, then the snapshot in deviceInfo, then
     * ''.
     */
    private fun clipboardText(): String = deviceController.readClipboard() ?: deviceInfo.clipboardText ?: ""

    /**
     * Gives two lowercase hex digits per byte, so byte 10 gives '0a' and byte -1 gives 'ff'.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Only quoted values are found, in single or double quotes, without regard to case. An
     * unquoted attribute gives null.
     */
    private fun attribute(tag: String, name: String): String? =
        Regex("\\b$name\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(tag)?.groupValues?.get(1)

    /**
     * Numeric entities are decoded first, in decimal or hex, and any code that fails to parse is
     * left as written. &amp; is replaced last, so '&amp;lt;' becomes '&lt;' rather than '<'.
     */
    private fun decodeEntities(text: String): String =
        text.replace(Regex("&#(x?)([0-9a-fA-F]+);")) { match ->
            val code = match.groupValues[2].toIntOrNull(if (match.groupValues[1].isEmpty()) 10 else 16)
            code?.let { String(Character.toChars(it)) } ?: match.value
        }
            .replace("&nbsp;", " ")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")

    /**
     * Because the lock lives in the companion, a single lock covers every sandbox instance and
     * every tool, not just one run.
     */
    private companion object {
        /** kv and db files are read and rewritten whole; runs of the same tool may overlap. */
        val storageLock = Any()
    }
}
