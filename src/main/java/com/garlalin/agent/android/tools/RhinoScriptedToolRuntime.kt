/*
 * Runs user-defined JavaScript tools in the Rhino engine and turns their return values into tool
 * results. execute checks the nesting depth and turns any exception into an error result.
 * executeInternal enters a Rhino context, builds a fresh scope and a ScriptedToolSandbox for the
 * call, and installs globals backed by that sandbox. It then substitutes secret placeholders,
 * wraps the script as a function, and calls it with the arguments. Each Context.enter is paired
 * with Context.exit in a finally block. validateSyntax only compiles the normalized script.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.runtime.ToolCallRequest
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.ScriptedToolDefinition
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import okhttp3.Call
import okhttp3.OkHttpClient
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * Each execution gets its own scope and sandbox; only the constructor dependencies and the Json
 * instance are shared between calls.
 */
class RhinoScriptedToolRuntime(
  private val rootDir: File,
  private val callFactory: Call.Factory = OkHttpClient(),
  private val callTool: suspend (ToolCallRequest) -> ToolResult,
  private val secretProvider: (String) -> Map<String, String> = { emptyMap() },
  private val deviceInfo: ScriptedToolDeviceInfo = ScriptedToolDeviceInfo(),
  private val deviceController: ScriptedToolDeviceController = ScriptedToolDeviceController(),
) {
  private val json = Json {
    prettyPrint = true
  }

  // Returns null when the normalized script compiles, otherwise the exception message; the built
  // scope is discarded.
  fun validateSyntax(script: String): String? = runCatching {
    val context = Context.enter()
    try {
      // Level -1 makes Rhino interpret scripts instead of generating JVM bytecode, which Android
      // cannot load at runtime.
      context.optimizationLevel = -1
      val scope = context.initSafeStandardObjects()
      context.compileString(normalizeScript(script), "<scripted-tool>", 1, null)
      scope
    } finally {
      Context.exit()
    }
  }.exceptionOrNull()?.message

  // The depth defaults to the `_scripted_depth` argument, so nested calls can carry their level; a
  // missing value means 0.
  suspend fun execute(
    definition: ScriptedToolDefinition,
    arguments: JsonObject,
    context: ToolExecutionContext,
    depth: Int = int(arguments, "_scripted_depth") ?: 0,
  ): ToolResult {
    // Depths 0 through 5 run; 6 or more is refused before any script is evaluated.
    if (depth > 5) {
      return toolError("Scripted tool call depth exceeded (5).")
    }
    // Script errors and the non-function check both land here, giving an error that names the
    // tool; the exception itself is used when it has no message.
    return runCatching {
      executeInternal(definition, arguments, context, depth)
    }.getOrElse { error ->
      toolError(
        "Scripted tool '${definition.name}' failed: ${error.message ?: error}",
      )
    }
  }

  private fun executeInternal(
    definition: ScriptedToolDefinition,
    arguments: JsonObject,
    context: ToolExecutionContext,
    depth: Int,
  ): ToolResult {
    val jsContext = Context.enter()
    try {
      jsContext.optimizationLevel = -1
      val scope = jsContext.initSafeStandardObjects()
      // The same per-tool secrets map feeds both the sandbox and placeholder substitution.
      val secrets = secretProvider(definition.name)
      val sandbox = ScriptedToolSandbox(
        definition,
        rootDir,
        callFactory,
        callTool,
        context.conversationId,
        depth,
        json,
        secrets,
        deviceInfo,
        deviceController,
      )
      installGlobals(jsContext, scope, sandbox)
      // Substitution happens on the raw text before wrapping, so with key token = x1,
      // `{{secrets.token}}` becomes x1 in the source.
      val source = normalizeScript(resolveSecretPlaceholders(definition.script, secrets))
      val fnValue = jsContext.evaluateString(scope, source, definition.name, 1, null)
      val callable = fnValue as? Function ?: error("Script must evaluate to a JavaScript function(args) { ... }")
      // The global scope serves as both scope and `this`; the arguments reach the script as one
      // object converted by the sandbox.
      val result = callable.call(jsContext, scope, scope, arrayOf(sandbox.toScriptable(arguments)))
      return toolSuccess(resultToString(jsContext, scope, result))
    } finally {
      Context.exit()
    }
  }

  private fun installGlobals(context: Context, scope: ScriptableObject, sandbox: ScriptedToolSandbox) {
    // Takes only a URL and returns the body as text; a null body yields the string "null".
    installFunction(scope, "fetch_sync") { args ->
      val response = sandbox.http(args.getOrNull(0)?.let(sandbox::asString).orEmpty(), emptyMap())
      response["body"].toString()
    }
    installFunction(scope, "http") { args ->
      val response: Map<String, Any?>
      val first = args.getOrNull(0)
      val second = args.getOrNull(1)
      // Accepts either http({url, ...options}) or http(url, options); in the object form, url is
      // removed from the options.
      if (first is NativeObject && second == null) {
        val map = sandbox.asMap(first)
        response = sandbox.http(map["url"]?.toString().orEmpty(), map.minus("url"))
      } else {
        response = sandbox.http(
          args.getOrNull(0)?.let(sandbox::asString).orEmpty(),
          (args.getOrNull(1) as? NativeObject)?.let(sandbox::asMap) ?: emptyMap(),
        )
      }
      sandbox.toScriptable(response)
    }
    installFunction(scope, "call_tool") { args ->
      val name = args.getOrNull(0)?.let(sandbox::asString).orEmpty()
      // Objects become JSON, strings are parsed as JSON, and null or undefined become {}; anything
      // else is wrapped as {"value": its string form}.
      val toolArgs = when (val payload = args.getOrNull(1)) {
        is NativeObject -> sandbox.mapToJsonObject(sandbox.asMap(payload))
        is String -> sandbox.parseJsonObject(payload)
        null, Undefined.instance -> buildJsonObject {}
        else -> sandbox.mapToJsonObject(mapOf("value" to sandbox.asString(payload)))
      }
      sandbox.callTool(name, toolArgs)
    }
    // Returns the arguments joined by single spaces, with nulls as empty strings.
    installFunction(scope, "log") { args ->
      args.joinToString(" ") { value -> value?.let(sandbox::asString).orEmpty() }
    }
    // Returned as a Double because JavaScript numbers are doubles.
    installFunction(scope, "timestamp") { _ ->
      System.currentTimeMillis().toDouble()
    }
    installFunction(scope, "sleep") { args ->
      val millis = args.getOrNull(0)
        ?.let(sandbox::asString)
        ?.toLongOrNull()
        ?: 0L
      // A missing or non-integer argument sleeps 0 ms; the value is clamped to 0..30000, so
      // "45000" blocks the thread for 30 seconds.
      Thread.sleep(millis.coerceAtLeast(0L).coerceAtMost(30_000L))
      Undefined.instance
    }
    // Each namespace object is built by this call's sandbox, so it works with that sandbox's
    // secrets, depth and conversation.
    ScriptableObject.putProperty(scope, "kv", sandbox.buildKvObject())
    ScriptableObject.putProperty(scope, "fs", sandbox.buildFsObject())
    ScriptableObject.putProperty(scope, "db", sandbox.buildDbObject())
    ScriptableObject.putProperty(scope, "image", sandbox.buildImageObject())
    ScriptableObject.putProperty(scope, "device", sandbox.buildDeviceObject())
    ScriptableObject.putProperty(scope, "crypto", sandbox.buildCryptoObject())
    ScriptableObject.putProperty(scope, "html", sandbox.buildHtmlObject())
    ScriptableObject.putProperty(scope, "secrets", sandbox.buildSecretsObject())
  }

  private fun installFunction(
    scope: ScriptableObject,
    name: String,
    body: (Array<Any?>) -> Any?,
  ) {
    // The Rhino context, scope and `this` are ignored; only the argument array reaches the Kotlin
    // lambda.
    ScriptableObject.putProperty(
      scope,
      name,
      object : BaseFunction() {
        override fun call(
          cx: Context?,
          scope: Scriptable?,
          thisObj: Scriptable?,
          args: Array<Any?>,
        ): Any? = body(args)
      },
    )
  }

  // Wraps a bare script body in a function expression so that evaluating it yields a callable.
  private fun normalizeScript(script: String): String {
    val trimmed = script.trim()
    // Example: "return 1;" becomes "(function(args) {\nreturn 1;\n})" and "function(a){}" becomes
    // "(function(a){})"; the parentheses make evaluation yield the function value.
    return when {
      trimmed.startsWith("function(") || trimmed.startsWith("(function(") -> {
        if (trimmed.startsWith("(")) trimmed else "($trimmed)"
      }
      else -> {
        "(function(args) {\n$trimmed\n})"
      }
    }
  }

  private fun resolveSecretPlaceholders(script: String, secrets: Map<String, String>): String {
    var value = script
    secrets.forEach { (key, secret) ->
      value = value.replace("{{secrets.$key}}", secret)
    }
    return value
  }

  private fun resultToString(context: Context, scope: Scriptable, result: Any?): String {
    return when {
      // Null or undefined gives "", objects and arrays become JSON text, and anything else uses
      // Rhino's string conversion.
      result == null || result == Undefined.instance -> ""
      result is NativeObject || result is NativeArray ->
        NativeJSON.stringify(context, scope, result, null, null).toString()
      else -> Context.toString(result)
    }
  }
}
