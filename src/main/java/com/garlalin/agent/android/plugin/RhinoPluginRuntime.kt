/*
 * Runs JavaScript plugin source inside Rhino and bridges it to the agent's tool system. Each entry
 * point (load, the cleanup lambda, executeTool) goes through withExports, which evaluates the
 * plugin source again in a fresh scope, so no JavaScript state carries over from one call to the
 * next. load calls the optional initialize hook and reads the exported tools array into tool
 * definitions. executeTool turns the JSON arguments into JavaScript objects, calls the matching
 * tool's execute function and turns its return value into text. The shared PluginSandbox supplies
 * the api and manifest objects the script sees.
 */
package com.garlalin.agent.android.plugin

import com.garlalin.agent.android.core.runtime.ToolCallRequest
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.tools.ToolExecutionContext
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.TopLevel
import org.mozilla.javascript.Undefined

internal class RhinoPluginRuntime(
    private val rootDir: File,
    private val callFactory: Call.Factory,
    private val callTool: suspend (ToolCallRequest) -> ToolResult,
) {
    /**
     * Pretty-printing JSON handed to each PluginSandbox; resultToString does not use it.
     */
    private val json = Json { prettyPrint = true }

    /**
     * initialize and tool discovery run in the same evaluation, so tools the hook adds to
     * exports.tools are seen by parseTools.
     */
    fun load(plugin: PluginSource): LoadedPlugin {
        val exports = withExports(plugin, ToolExecutionContext()) { cx, scope, moduleExports ->
            invokeLifecycle(cx, scope, moduleExports, "initialize")
            parseTools(moduleExports)
        }
        return LoadedPlugin(
            tools = exports,
            0,
            cleanup = {
                runCatching {
                    // Cleanup evaluates the source in a new scope rather than reusing the load
                    // scope, so the hook cannot see state initialize left behind, and any error it
                    // throws is swallowed.
                    withExports(plugin, ToolExecutionContext()) { cx, scope, moduleExports ->
                        invokeLifecycle(cx, scope, moduleExports, "cleanup")
                    }
                }
            },
        )
    }

    /**
     * Any exception from evaluation, lookup or the script itself becomes a toolError carrying its
     * message instead of propagating.
     */
    fun executeTool(
        plugin: PluginSource,
        toolName: String,
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult = runCatching {
        withExports(plugin, context) { cx, scope, moduleExports ->
            val toolsArray = ScriptableObject.getProperty(moduleExports, "tools") as? NativeArray
                ?: throw IllegalStateException("Plugin '${plugin.manifest.id}' does not export tools.")
            // Non-object entries are skipped, and the first object whose name equals toolName wins
            // if several share it.
            val tool = (0 until toolsArray.length.toInt())
                .mapNotNull { index -> toolsArray.get(index, toolsArray) as? NativeObject }
                .firstOrNull { ScriptableObject.getProperty(it, "name")?.let { name -> Context.toString(name) } == toolName }
                ?: throw IllegalStateException("Plugin tool '$toolName' not found.")
            val execute = ScriptableObject.getProperty(tool, "execute") as? Function
                ?: throw IllegalStateException("Plugin tool '$toolName' has no execute function.")
            // execute is called with exports as this and one argument, the scoped argument object.
            val result = execute.call(cx, scope, moduleExports, arrayOf(withScope(toScriptable(arguments), scope)))
            toolSuccess(resultToString(cx, scope, result))
        }
    }.getOrElse { error ->
        toolError("Plugin tool '$toolName' failed: ${error.message ?: error}")
    }

    private fun <T> withExports(
        plugin: PluginSource,
        context: ToolExecutionContext,
        block: (Context, ScriptableObject, ScriptableObject) -> T,
    ): T {
        // Context.enter binds a Rhino context to the current thread; the finally block must exit
        // it even when evaluation throws.
        val cx = Context.enter()
        try {
            // -1 selects Rhino's interpreter instead of compiling scripts to JVM bytecode.
            cx.optimizationLevel = -1
            val scope = cx.initSafeStandardObjects()
            val sandbox = PluginSandbox(
                plugin = plugin,
                rootDir = rootDir,
                callFactory = callFactory,
                callTool = callTool,
                conversationId = context.conversationId,
                json = json,
            )
            // The source is wrapped in a function so it gets CommonJS-style module and exports
            // locals plus api and manifest parameters; if the script sets module.exports to a
            // falsy value, the original exports object is returned.
            val factory = cx.evaluateString(scope, """
                (function(api, manifest) {
                  var exports = {};
                  var module = { exports: exports };
                  ${plugin.source}
                  return module.exports || exports;
                })
            """.trimIndent(), plugin.manifest.id, 1, null) as Function
            val api = sandbox.buildApiObject()
            val manifest = sandbox.manifestObject()
            // A script that returns a non-object through module.exports fails here with an error
            // naming the plugin.
            val moduleExports = factory.call(cx, scope, scope, arrayOf(api, manifest))
                as? ScriptableObject
                ?: throw IllegalStateException("Plugin '${plugin.manifest.id}' did not return an exports object.")
            return block(cx, scope, moduleExports)
        } finally {
            Context.exit()
        }
    }

    private fun invokeLifecycle(
        cx: Context,
        scope: ScriptableObject,
        exports: ScriptableObject,
        name: String,
    ) {
        // A missing or non-function hook is skipped silently, so both lifecycle hooks are
        // optional.
        val fn = ScriptableObject.getProperty(exports, name) as? Function ?: return
        fn.call(cx, scope, exports, emptyArray())
    }

    private fun parseTools(exports: ScriptableObject): List<DiscoveredPluginTool> {
        // A plugin without a tools array loads with no tools rather than failing.
        val toolsArray = ScriptableObject.getProperty(exports, "tools") as? NativeArray ?: return emptyList()
        return (0 until toolsArray.length.toInt()).mapNotNull { index ->
            val tool = toolsArray.get(index, toolsArray) as? NativeObject ?: return@mapNotNull null
            val name = ScriptableObject.getProperty(tool, "name")?.let { Context.toString(it) } ?: return@mapNotNull null
            val description = ScriptableObject.getProperty(tool, "description")?.let { Context.toString(it) }.orEmpty()
            val parametersObject = ScriptableObject.getProperty(tool, "parameters") as? NativeObject
            DiscoveredPluginTool(
                definition = ToolDefinition(
                    name = name,
                    description = description,
                    parameters = parseParameters(parametersObject),
                ),
            )
        }
    }

    private fun parseParameters(parametersObject: NativeObject?): ToolParameters {
        if (parametersObject == null) return ToolParameters(properties = emptyMap())
        val props = mutableMapOf<String, ToolProperty>()
        val properties = ScriptableObject.getProperty(parametersObject, "properties") as? NativeObject
        properties?.ids?.forEach { key ->
            val name = key.toString()
            val prop = ScriptableObject.getProperty(properties, name) as? NativeObject
            props[name] = ToolProperty(
                type = prop?.let { ScriptableObject.getProperty(it, "type") }?.takeIf { it != Scriptable.NOT_FOUND }?.let { Context.toString(it) } ?: "string",
                description = prop?.let { ScriptableObject.getProperty(it, "description") }?.takeIf { it != Scriptable.NOT_FOUND }?.let { Context.toString(it) }.orEmpty(),
            )
        }
        // Each entry in required is converted to a string, so [1, "path"] yields "1" and "path".
        val required = (ScriptableObject.getProperty(parametersObject, "required") as? NativeArray)
            ?.let { array -> (0 until array.length.toInt()).mapNotNull { index -> array.get(index, array)?.let { Context.toString(it) } } }
            .orEmpty()
        return ToolParameters(properties = props, required = required)
    }

    /**
     * JSON values are first converted to Kotlin values, then wrapped as Rhino objects; null
     * becomes undefined, and any other type falls back to its toString text.
     */
    private fun toScriptable(value: Any?): Any =
        when (value) {
            null -> Undefined.instance
            is JsonObject -> toScriptable(value.mapValues { (_, item) -> jsonToKotlin(item) })
            is JsonArray -> NativeArray(value.map { toScriptable(jsonToKotlin(it)) }.toTypedArray())
            is Map<*, *> -> NativeObject().also { obj ->
                value.forEach { (key, item) ->
                    if (key != null) obj.put(key.toString(), obj, toScriptable(item))
                }
            }
            is List<*> -> NativeArray(value.map(::toScriptable).toTypedArray())
            is String, is Number, is Boolean -> value
            else -> value.toString()
        }

    /**
     * Objects built in Kotlin have no prototype or parent scope, so this attaches Object or Array
     * builtins recursively, giving plugin code methods such as map on argument arrays.
     */
    private fun withScope(value: Any?, scope: ScriptableObject): Any? {
        if (value is ScriptableObject) {
            val builtin = if (value is NativeArray) TopLevel.Builtins.Array else TopLevel.Builtins.Object
            ScriptRuntime.setBuiltinProtoAndParent(value, scope, builtin)
            value.ids.forEach { id ->
                withScope(if (id is Int) value.get(id, value) else value.get(id.toString(), value), scope)
            }
        }
        return value
    }

    /**
     * Non-string primitives map "true" and "false" to Booleans and numbers to Double, so 42
     * reaches the script as 42.0; quoted "true" stays a string.
     */
    private fun jsonToKotlin(value: JsonElement): Any? =
        when (value) {
            is JsonNull -> null
            is JsonObject -> value.mapValues { (_, item) -> jsonToKotlin(item) }
            is JsonArray -> value.map(::jsonToKotlin)
            is JsonPrimitive if value.isString -> value.content
            is JsonPrimitive if value.content == "true" -> true
            is JsonPrimitive if value.content == "false" -> false
            is JsonPrimitive -> value.content.toDoubleOrNull() ?: value.content
            else -> value.toString()
        }

    /**
     * null and undefined become an empty result; objects and arrays are serialized with NativeJSON
     * without indentation, and other values use JavaScript string conversion, so 3 gives "3".
     */
    private fun resultToString(cx: Context, scope: ScriptableObject, result: Any?): String =
        when (result) {
            null -> ""
            Undefined.instance -> ""
            is NativeObject -> NativeJSON.stringify(cx, scope, result, null, null).toString()
            is NativeArray -> NativeJSON.stringify(cx, scope, result, null, null).toString()
            else -> Context.toString(result)
        }
}
