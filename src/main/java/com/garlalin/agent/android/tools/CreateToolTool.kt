/*
 * Exposes one agent tool, create_tool, that manages persistent scripted JavaScript tools through a
 * single action argument, which execute dispatches to a private handler. Each handler reads its
 * fields from the same JSON argument object and treats ScriptedToolStore as the record of truth.
 * After a successful create, edit, rollback or template install, syncCatalog makes the ToolCatalog
 * entry match the stored definition, while delete unregisters the entry and drops stored secrets
 * instead. Create and edit check scripts with the Rhino runtime's syntax validation before writing
 * anything, and runSmokeTest runs a stored definition through that same runtime. Proactive start,
 * stop and status calls go to an optional manager and are reported through toolSuccess or
 * toolError.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.ScriptedToolDefinition
import com.garlalin.agent.android.state.ScriptedToolStore
import com.garlalin.agent.android.state.ToolSecretStore
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Meta-tool: lets the LLM create, edit, inspect, list, delete, and test
 * scripted JavaScript tools. These persist via [ScriptedToolStore] and appear
 * in the [ToolCatalog] once activated.
 */
class CreateToolTool(
    private val store: ScriptedToolStore,
    private val runtime: RhinoScriptedToolRuntime,
    private val catalog: ToolCatalog,
    private val secretStore: ToolSecretStore? = null,
    private val proactiveToolManager: ProactiveToolManager? = null,
) : AndroidAgentTool {

    /**
     * Parser used only by parseTestArgs; isLenient lets the model pass loosely written JSON such
     * as {city: Paris}, with unquoted keys and values.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

    /**
     * Every property is declared as a string, including numeric ones such as interval and
     * target_version, so each handler parses its own numbers and comma lists. Only action is
     * listed as required, yet execute still copes when it is missing.
     */
    override val definition =
        ToolDefinition(
            name = "create_tool",
            description = "Create, manage, inspect, test, and rollback custom JavaScript tools that persist across Android sessions.",
            parameters = ToolParameters(
                properties = mapOf(
                    "action" to ToolProperty(
                        type = "string",
                        description = "Action to perform",
                        enum = listOf("create", "edit", "inspect", "list", "delete", "test", "templates", "use_template", "api_reference", "history", "rollback", "start", "stop", "status"),
                    ),
                    "tool_name" to ToolProperty(
                        type = "string",
                        description = "Tool name or template name",
                    ),
                    "tool_description" to ToolProperty(
                        type = "string",
                        description = "Tool description",
                    ),
                    "param_names" to ToolProperty(
                        type = "string",
                        description = "Comma-separated parameter names",
                    ),
                    "param_descriptions" to ToolProperty(
                        type = "string",
                        description = "Comma-separated parameter descriptions",
                    ),
                    "required_params" to ToolProperty(
                        type = "string",
                        description = "Comma-separated required parameter names",
                    ),
                    "script" to ToolProperty(
                        type = "string",
                        description =
                            "JavaScript function(args) { ... } body or full function. Access credentials via secrets.api_key or {{secrets.field}} placeholders.",
                    ),
                    "test_args" to ToolProperty(
                        type = "string",
                        description = "JSON object string used for test and optional post-create smoke test",
                    ),
                    "secret_fields" to ToolProperty(
                        type = "string",
                        description = "Comma-separated credential field names this tool requires (e.g. 'api_key,token'). Values are configured in Android Settings.",
                    ),
                    "change_summary" to ToolProperty(
                        type = "string",
                        description = "Edit summary for history tracking",
                    ),
                    "target_version" to ToolProperty(
                        type = "string",
                        description = "Version number for rollback",
                    ),
                    "mode" to ToolProperty(
                        type = "string",
                        description = "standard or proactive",
                        enum = listOf("standard", "proactive"),
                    ),
                    "interval" to ToolProperty(
                        type = "string",
                        description = "Proactive polling interval in seconds",
                    ),
                    "instructions" to ToolProperty(
                        type = "string",
                        description = "Proactive alert instructions",
                    ),
                ),
                required = listOf("action"),
            ),
        )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult {
        // Only a missing or blank action is inferred from the other keys present; a non-blank
        // unknown action is not inferred and goes to the error branch. For example,
        // {"tool_name":"weather"} with no action becomes inspect.
        val action = (arguments.string("action") ?: "").ifBlank { inferAction(arguments) }
        return when (action) {
            "create" -> create(arguments, context)
            "edit" -> edit(arguments)
            "inspect" -> inspect(arguments)
            "list" -> list()
            "delete" -> delete(arguments)
            "test" -> test(arguments, context)
            "templates" -> templates()
            "use_template" -> useTemplate(arguments, context)
            "api_reference" -> apiReference(arguments)
            "history" -> history(arguments)
            "rollback" -> rollback(arguments)
            "start" -> start(arguments)
            "stop" -> stop(arguments)
            "status" -> status(arguments)
            else -> toolError(
                "Unknown action. Use: create, edit, inspect, list, delete, test, templates, use_template, api_reference, history, rollback, start, stop, status."
            )
        }
    }

    /**
     * Validates, persists, registers and optionally smoke-tests a new tool, in that order, so
     * nothing is stored when fields are missing, the name is taken or the script fails to parse.
     */
    private suspend fun create(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val name = arguments.string("tool_name")?.trim().orEmpty()
        val description = arguments.string("tool_description")?.trim().orEmpty()
        val script = arguments.string("script")?.trim().orEmpty()
        // The fields are trimmed first, so a value made only of whitespace counts as missing.
        if (name.isEmpty() || description.isEmpty() || script.isEmpty()) {
            return toolError("Missing required fields: tool_name, tool_description, script.")
        }
        // The duplicate check looks at every catalog entry, not only stored scripted tools, so it
        // refuses any name already registered in the catalog.
        if (catalog.getEntries().any { it.name == name }) {
            return toolError("Tool '$name' already exists. Use edit to modify it.")
        }

        // Parsing happens before the store is touched; a non-null result is the runtime's error
        // message and aborts the create.
        val syntaxError = runtime.validateSyntax(script)
        if (syntaxError != null) {
            return toolError("JavaScript syntax error: $syntaxError")
        }

        // Each list comes from a comma-separated string argument, and names and descriptions are
        // kept as separate lists.
        val paramNames = arguments.stringList("param_names")
        val paramDescriptions = arguments.stringList("param_descriptions")
        val requiredParams = arguments.stringList("required_params")
        val secretFields = arguments.stringList("secret_fields")
        // Instant.toString gives ISO-8601 UTC text, which becomes the definition's creation time.
        val now = Instant.now().toString()
        // The mode is not checked against the standard/proactive enum here, so any supplied string
        // is stored as given.
        val mode = arguments.string("mode") ?: "standard"
        // A non-numeric interval such as "30s" yields null rather than an error, which leaves the
        // interval unset.
        val intervalSeconds = arguments.string("interval")?.toIntOrNull()

        val definition = ScriptedToolDefinition(
            name = name,
            description = description,
            parameterNames = paramNames,
            parameterDescriptions = paramDescriptions,
            requiredParameters = requiredParams,
            script = script,
            createdAt = now,
            requiredSecrets = secretFields,
            mode = mode,
            proactiveIntervalSeconds = intervalSeconds,
            proactiveInstructions = arguments.string("instructions"),
        )

        // Any Throwable from storing, syncing or the smoke test becomes a toolError that carries
        // its message.
        return try {
            store.createTool(definition)

            // The catalog is synced only after the store accepts the definition, so a failed
            // createTool leaves the catalog untouched.
            syncCatalog(definition)

            // Smoke test if test args provided
            val testArgsRaw = arguments.string("test_args")
            // The smoke test runs after the tool is stored and activated. A failing test shows up
            // as a FAILED section inside a success result and does not remove the tool.
            val testSection = if (!testArgsRaw.isNullOrBlank()) {
                val testArgs = parseTestArgs(testArgsRaw)
                "\n\n--- TEST ---\n${runSmokeTest(definition, testArgs, context)}"
            } else ""

            return toolSuccess(
                buildString {
                    append("Custom tool '$name' created and activated.")
                    // The parameter and secret lines are added only when their lists are
                    // non-empty.
                    if (definition.parameterNames.isNotEmpty()) {
                        append("\nParameters: ${definition.parameterNames.joinToString(", ")}")
                    }
                    if (definition.requiredSecrets.isNotEmpty()) {
                        append("\nRequired secrets: ${definition.requiredSecrets.joinToString(", ")}")
                    }
                    // Creating a proactive tool only stores its settings; monitoring waits for an
                    // explicit start action.
                    if (definition.isProactive) {
                        append("\nProactive config stored. Use create_tool(action:'start', tool_name:'$name') to begin monitoring.")
                    }
                    append(testSection)
                },
            )
        } catch (error: Throwable) {
            // When the exception has no message, a generic text is used instead.
            return toolError(error.message ?: "Failed to create tool.")
        }
    }

    /**
     * Applies a partial update in which each field is replaced only when its argument is supplied,
     * then passes the summary and the names of the changed fields to the store.
     */
    private fun edit(arguments: JsonObject): ToolResult {
        val name = arguments.string("tool_name")?.trim().orEmpty()
        if (name.isEmpty()) return toolError("Missing tool_name.")

        // This early lookup gives a clear not-found error before validation. A null from
        // updateTool is still handled below, in case the tool disappears in between.
        if (store.getTool(name) == null) return toolError("Tool '$name' not found.")

        // Validation depends on whether the script key is present, so a supplied script is checked
        // before any write. A blank script that passes this check is then ignored by the copy
        // below, which keeps the current script.
        if (arguments.containsKey("script")) {
            val syntaxError = runtime.validateSyntax(arguments.string("script") ?: "")
            if (syntaxError != null) {
                return toolError("JavaScript syntax error: $syntaxError")
            }
        }

        // The same list instance is handed to updateTool and filled by the transform lambda as it
        // runs, so it holds the field names only after the store has invoked that lambda.
        val changed = mutableListOf<String>()
        return try {
            // A missing or blank change_summary is recorded as "Tool edited".
            val summary = arguments.string("change_summary")?.takeIf { it.isNotBlank() } ?: "Tool edited"
            // A blank description or script keeps the current value, whereas mode and instructions
            // are replaced by any supplied string, blank included. The interval keeps its current
            // value when the argument does not parse as an integer.
            val updated = store.updateTool(
                name = name,
                summary = summary,
                fieldsChanged = changed,
            ) { current ->
                current.copy(
                    description = arguments.string("tool_description")
                        ?.takeIf { it.isNotBlank() }
                        ?.also { changed += "description" }
                        ?: current.description,
                    parameterNames = if (arguments.containsKey("param_names")) {
                        // For list fields, the presence of the key alone decides: a supplied
                        // param_names replaces the whole list with whatever it parses to and is
                        // always recorded as changed.
                        changed += "parameterNames"
                        arguments.stringList("param_names")
                    } else { current.parameterNames },
                    parameterDescriptions = if (arguments.containsKey("param_descriptions")) {
                        changed += "parameterDescriptions"
                        arguments.stringList("param_descriptions")
                    } else { current.parameterDescriptions },
                    requiredParameters = if (arguments.containsKey("required_params")) {
                        changed += "requiredParameters"
                        arguments.stringList("required_params")
                    } else { current.requiredParameters },
                    requiredSecrets = if (arguments.containsKey("secret_fields")) {
                        changed += "requiredSecrets"
                        arguments.stringList("secret_fields")
                    } else { current.requiredSecrets },
                    script = arguments.string("script")
                        ?.takeIf { it.isNotBlank() }
                        ?.also { changed += "script" }
                        ?: current.script,
                    mode = arguments.string("mode")
                        ?.also { changed += "mode" }
                        ?: current.mode,
                    proactiveIntervalSeconds = arguments.string("interval")?.toIntOrNull()?.also {
                        // Only a parsed integer marks proactiveIntervalSeconds as changed; for
                        // example, interval "abc" leaves both the value and the change list
                        // untouched.
                        changed += "proactiveIntervalSeconds"
                    } ?: current.proactiveIntervalSeconds,
                    proactiveInstructions = arguments.string("instructions")
                        ?.also { changed += "proactiveInstructions" }
                        ?: current.proactiveInstructions,
                )
            } ?: return toolError("Tool '$name' not found.")
            // Re-registering refreshes the catalog description and keywords from the updated
            // definition and re-activates the tool if it is enabled.
            syncCatalog(updated)
            return toolSuccess("Tool '$name' updated to v${updated.currentVersion}.")
        } catch (error: Throwable) {
            return toolError(error.message ?: "Failed to edit tool.")
        }
    }

    /**
     * Renders one stored definition as plain text, showing empty lists as (none) and the full
     * script last; trimEnd drops any trailing whitespace after the script.
     */
    private fun inspect(arguments: JsonObject): ToolResult {
        val name = arguments.string("tool_name")?.trim().orEmpty()
        if (name.isEmpty()) return toolError("Missing tool_name.")

        val definition = store.getTool(name)
            ?: return toolError("Tool '$name' not found.")

        return toolSuccess(
            buildString {
                append("${definition.name} v${definition.currentVersion}").append('\n')
                append("Description: ${definition.description}").append('\n')
                append("Enabled: ${definition.isEnabled}").append('\n')
                append("Mode: ${definition.mode}").append('\n')
                append("Parameters: ${definition.parameterNames.joinToString(", ").ifBlank { "(none)" }}").append('\n')
                append("Required: ${definition.requiredParameters.joinToString(", ").ifBlank { "(none)" }}").append('\n')
                append("Secrets: ${definition.requiredSecrets.joinToString(", ").ifBlank { "(none)" }}").append('\n')
                append('\n')
                append("Script:").append('\n')
                append(definition.script)
            }.trimEnd(),
        )
    }

    /**
     * Lists stored tools rather than catalog entries, and appends the proactive manager's status
     * text when a manager exists and returns non-blank text.
     */
    private fun list(): ToolResult {
        val tools = store.listTools()
        if (tools.isEmpty()) {
            return toolSuccess("No dynamic tools created yet. Use create to add one.")
        }
        // The manager's status is requested without a tool name here, unlike the status action,
        // which passes tool_name through.
        val proactiveState = proactiveToolManager?.status()
        return toolSuccess(
            buildString {
                append("Dynamic tools (${tools.size}):").append('\n')
                append('\n')
                for (tool in tools) {
                    append("- ${tool.name} v${tool.currentVersion}: ${tool.description}").append('\n')
                    append("  Params: ${tool.parameterNames.joinToString(", ").ifBlank { "(none)" }}").append('\n')
                    append("  Secrets: ${tool.requiredSecrets.joinToString(", ").ifBlank { "(none)" }}").append('\n')
                    // The 30s shown for a proactive tool with no stored interval is only a display
                    // fallback; nothing is written back.
                    val interval = if (tool.isProactive) " (${tool.proactiveIntervalSeconds ?: 30}s)" else ""
                    append("  Mode: ${tool.mode}$interval").append('\n')
                    append("  Enabled: ${tool.isEnabled}").append('\n')
                }
                if (!proactiveState.isNullOrBlank()) {
                    append('\n')
                    append(proactiveState).append('\n')
                }
            }.trimEnd(),
        )
    }

    /**
     * Catalog and secret cleanup run only when the store reports that it removed the tool, and the
     * secret step is skipped when no secret store was supplied.
     */
    private fun delete(arguments: JsonObject): ToolResult {
        val name = arguments.string("tool_name")?.trim().orEmpty()
        if (name.isEmpty()) return toolError("Missing tool_name.")
        return if (store.deleteTool(name)) {
            catalog.unregister(name)
            secretStore?.deleteSecrets(name)
            toolSuccess("Tool '$name' deleted.")
        } else {
            toolError("Tool '$name' not found.")
        }
    }

    /**
     * Runs a stored tool against test_args without changing the tool, whether or not it is
     * enabled.
     */
    private suspend fun test(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val name = arguments.string("tool_name")?.trim().orEmpty()
        if (name.isEmpty()) return toolError("Missing tool_name.")
        val definition = store.getTool(name) ?: return toolError("Tool '$name' not found.")
        // Missing test_args become an empty argument object through parseTestArgs.
        val testArgs = parseTestArgs(arguments.string("test_args") ?: "")
        return toolSuccess(runSmokeTest(definition, testArgs, context))
    }

    /**
     * Lists only the built-in templates from scriptedToolTemplates, not stored tools.
     */
    private fun templates(): ToolResult {
        val templates = scriptedToolTemplates()
        return toolSuccess(
            buildString {
                append("Available scripted-tool templates:").append('\n')
                append('\n')
                for (template in templates) {
                    append("- ${template.name}: ${template.displayName} — ${template.description}").append('\n')
                    append("  Params: ${template.parameterNames.joinToString(", ").ifBlank { "(none)" }}").append('\n')
                }
            }.trimEnd(),
        )
    }

    /**
     * Installs a built-in template under the template's own name; here tool_name identifies the
     * template rather than naming a new tool. Unlike create, no catalog name check or syntax
     * validation runs, so any handling of duplicates rests with store.createTool.
     */
    private suspend fun useTemplate(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult {
        val templateName = arguments.string("tool_name")?.trim().orEmpty()
        if (templateName.isEmpty()) return toolError("Missing tool_name template identifier.")
        // Template names are matched exactly, without lowercasing.
        val template = scriptedToolTemplates().firstOrNull { it.name == templateName }
            ?: return toolError("Template '$templateName' not found.")

        val definition = ScriptedToolDefinition(
            name = template.name,
            description = template.description,
            parameterNames = template.parameterNames,
            parameterDescriptions = template.parameterDescriptions,
            requiredParameters = template.requiredParameters,
            script = template.script,
            createdAt = Instant.now().toString(),
        )
        return try {
            store.createTool(definition)
            syncCatalog(definition)

            // A smoke test runs only when the template supplies testArgs, which are already a
            // JsonObject and so skip parseTestArgs.
            val testResult = template.testArgs?.let { test ->
                "\n\n--- TEST ---\n${runSmokeTest(definition, test, context)}"
            } ?: ""

            toolSuccess("Template '${template.displayName}' installed as tool '${template.name}'.$testResult")
        } catch (error: Throwable) {
            toolError(error.message ?: "Failed to install template.")
        }
    }

    private fun apiReference(arguments: JsonObject): ToolResult {
        // tool_name doubles as the topic key and is lowercased, so "KV" and "kv" match. The crypto
        // and html topics, and any unknown or missing topic, fall through to the general overview.
        val topic = arguments.string("tool_name")?.lowercase().orEmpty()
        val text = when (topic) {
            "kv" -> "Android JS API: kv.get/set/delete/keys/clear\n- per-tool persistent key-value storage\n- values are stored as strings"
            "fs" -> "Android JS API: fs.read/write/append/delete/list/exists/mkdir/size\n- sandbox root is private to each scripted tool\n- use relative paths only"
            "db" -> "Android JS API: db.tables/select/insert/update/delete/clear\n- per-tool persistent JSON-backed table storage\n- table names are normalized to lowercase `a-z0-9_-`\n- `db.select(table, where?)` returns matching rows\n- `db.insert(table, row)` auto-generates `id` when missing\n- `db.update/delete(table, where, patch?)` return affected row counts"
            "http" -> "Android JS API: http(url, options?) and fetch_sync(url)\n- `http(url, {method, headers, body})` returns {status, headers, body, error}\n- `fetch_sync(url)` returns response body text\n- response body is truncated to 100KB"
            "device" -> "Android JS API: device.platform/locale/timezone/model/systemName/systemVersion/batteryLevel/isCharging/networkType/screenSize/clipboard/info/setClipboard/shareText/openUrl/haptic\n- exposes Android runtime metadata to scripted tools\n- `device.batteryLevel()` returns 0.0-1.0 or -1 when unavailable\n- `device.screenSize()` returns `{width, height}`\n- `device.clipboard()` returns current clipboard text or empty string\n- `device.setClipboard(text)` writes clipboard text\n- `device.shareText(text)` opens the Android share sheet for text\n- `device.openUrl(url)` launches an external Android VIEW intent\n- `device.haptic(...)` supports `selection`, `impact`, `notification`, and `custom_pattern`\n- `device.info()` returns platform, locale, timezone, appVersion, manufacturer, model, osVersion, systemName, systemVersion, batteryLevel, isCharging, networkType, screenSize, clipboardText"
            "image" -> "Android JS API: image.info/base64/writeBase64/fromFile/toFile/fromURL/resize/crop/toJpeg/rotate/flip/grayscale/formatInfo\n- uses the same private per-tool sandbox as `fs`\n- `image.info(pathOrBase64)` returns file metadata or `{width, height, size}` for raw base64 image data\n- `image.base64(path)` / `image.fromFile(path)` read sandboxed files\n- `image.writeBase64(path, encoded)` and `image.toFile(encoded, path)` write sandboxed files\n- `image.fromURL(url)` downloads an image and returns base64\n- `image.resize/crop/rotate/flip/grayscale` return transformed PNG base64\n- `image.toJpeg(base64, quality?)` converts to JPEG base64\n- `image.formatInfo(path)` returns {type, width, height, size}"
            else -> buildString {
                append("Android create_tool JS API reference").append('\n')
                append('\n')
                append("Supported now:").append('\n')
                append("- http(url, options?) / fetch_sync(url)").append('\n')
                append("- kv.get/set/delete/keys/clear").append('\n')
                append("- fs.read/write/append/delete/list/exists/mkdir/size").append('\n')
                append("- db.tables/select/insert/update/delete/clear").append('\n')
                append("- image.info/base64/writeBase64/fromFile/toFile/fromURL/resize/crop/toJpeg/rotate/flip/grayscale/formatInfo").append('\n')
                append("- device.platform/locale/timezone/model/systemName/systemVersion/batteryLevel/isCharging/networkType/screenSize/clipboard/info/setClipboard/shareText/openUrl/haptic").append('\n')
                append("- crypto.sha256/md5/hmac/base64encode/base64decode/uuid/randomHex").append('\n')
                append("- html.stripTags/links/meta").append('\n')
                append("- call_tool(name, args)").append('\n')
                append("- secrets.<field> for configured credentials").append('\n')
                append("- {{secrets.field}} inline placeholder substitution in script text").append('\n')
                append("- log(), timestamp(), sleep(ms)").append('\n')
                append("- proactive tools support create_tool(action:'start'|'stop'|'status')").append('\n')
                append('\n')
                append("Current Android limitations:").append('\n')
                append("- tool secrets are configured from Android Settings, not inside create_tool itself")
            }
        }
        return toolSuccess(text)
    }

    /**
     * Each snapshot line takes its time from the last changelog entry, then from updatedAt, then
     * from createdAt. Its summary comes from that entry, or reads "snapshot" when the changelog is
     * empty.
     */
    private fun history(arguments: JsonObject): ToolResult {
        val name = arguments.string("tool_name")?.trim().orEmpty()
        if (name.isEmpty()) return toolError("Missing tool_name.")

        val versions = store.versionHistory(name)
        // An unknown tool and a tool without snapshots both give this success message rather than
        // an error.
        if (versions.isEmpty()) return toolSuccess("No history found for '$name'.")

        return toolSuccess(
            buildString {
                append("History for '$name':").append('\n')
                for (version in versions) {
                    val entry = version.changelog.lastOrNull()
                    val at = entry?.timestamp ?: version.updatedAt ?: version.createdAt
                    val summary = entry?.summary ?: "snapshot"
                    append("- v${version.currentVersion} @ $at: $summary").append('\n')
                }
            }.trimEnd(),
        )
    }

    private fun rollback(arguments: JsonObject): ToolResult {
        val name = arguments.string("tool_name")?.trim().orEmpty()
        // target_version is checked before tool_name, so a call missing both reports only the
        // missing version. A value such as "v3" does not parse and counts as missing.
        val targetVersion = arguments.string("target_version")?.toIntOrNull()
            ?: return toolError("Missing target_version.")
        if (name.isEmpty()) return toolError("Missing tool_name.")

        return try {
            // The store returns null for an unknown tool or snapshot; as the success text shows,
            // the restored content gets a new version number instead of reusing the target one.
            val rolledBack = store.rollback(name, targetVersion)
                ?: return toolError("Tool '$name' or snapshot v$targetVersion not found.")
            // The catalog entry is refreshed so that its description and keywords follow the
            // restored definition.
            syncCatalog(rolledBack)
            toolSuccess("Tool '$name' rolled back to snapshot v$targetVersion and restored as v${rolledBack.currentVersion}.")
        } catch (error: Throwable) {
            toolError(error.message ?: "Rollback failed.")
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun inferAction(arguments: JsonObject): String = when {
        // Order matters: script or tool_description wins over test_args, which wins over
        // tool_name. So {tool_name, test_args} is a test, {tool_name} alone is an inspect, and an
        // empty object lists tools.
        arguments.containsKey("script") || arguments.containsKey("tool_description") -> "create"
        arguments.containsKey("test_args") -> "test"
        arguments.containsKey("tool_name") -> "inspect"
        else -> "list"
    }

    /**
     * Script failures that the runtime reports through isError come back as a FAILED block in the
     * text, which callers embed in a success result.
     */
    private suspend fun runSmokeTest(
        definition: ScriptedToolDefinition,
        testArgs: JsonObject,
        context: ToolExecutionContext,
    ): String {
        val result = runtime.execute(
            definition = definition,
            arguments = testArgs,
            context = context,
        )
        return if (result.isError) {
            "FAILED\n${result.content}"
        } else {
            "SUCCESS\n${result.content}"
        }
    }

    /**
     * Blank input gives an empty object. Input that fails to parse, or parses to something other
     * than an object, such as [1,2] (where jsonObject throws), is wrapped as {"value": raw}, so
     * plain text like hello reaches the script as args.value.
     */
    private fun parseTestArgs(raw: String): JsonObject {
        if (raw.isBlank()) return buildJsonObject { }
        return try {
            json.parseToJsonElement(raw).jsonObject
        } catch (_: Throwable) {
            buildJsonObject { put("value", raw) }
        }
    }

    /**
     * Registers or refreshes the catalog entry after every create, edit, rollback and template
     * install, using the parameter names as keywords.
     */
    private fun syncCatalog(definition: ScriptedToolDefinition) {
        catalog.register(
            ToolCatalogEntry(
                name = definition.name,
                description = definition.description,
                category = ToolCategory.CUSTOM,
                keywords = definition.parameterNames.toSet(),
                isCore = false,
            ),
        )
        // Registration always happens, but only enabled definitions are activated, so a disabled
        // tool stays registered but inactive.
        if (definition.isEnabled) catalog.activate(definition.name)
    }

    /**
     * Needs the optional manager. Its Result is folded so that the success text becomes
     * toolSuccess and the failure message, or a default text, becomes toolError.
     */
    private suspend fun start(arguments: JsonObject): ToolResult {
        val manager = proactiveToolManager ?: return toolError("Proactive tool manager is unavailable in this runtime.")
        val name = arguments.string("tool_name")?.trim().orEmpty()
        if (name.isEmpty()) return toolError("Missing tool_name.")
        return manager.start(name).fold(
            onSuccess = { toolSuccess(it) },
            onFailure = { toolError(it.message ?: "Failed to start proactive tool.") },
        )
    }

    /**
     * Mirrors start, with the same manager and tool_name checks, but asks the manager to stop
     * monitoring.
     */
    private suspend fun stop(arguments: JsonObject): ToolResult {
        val manager = proactiveToolManager ?: return toolError("Proactive tool manager is unavailable in this runtime.")
        val name = arguments.string("tool_name")?.trim().orEmpty()
        if (name.isEmpty()) return toolError("Missing tool_name.")
        return manager.stop(name).fold(
            onSuccess = { toolSuccess(it) },
            onFailure = { toolError(it.message ?: "Failed to stop proactive tool.") },
        )
    }

    /**
     * tool_name is optional here and is passed through as null when absent; unlike start and stop,
     * no blank check is made.
     */
    private fun status(arguments: JsonObject): ToolResult {
        val manager = proactiveToolManager ?: return toolError("Proactive tool manager is unavailable in this runtime.")
        return toolSuccess(manager.status(arguments.string("tool_name")))
    }
}

/**
 * Builds a fresh list of built-in templates on each call. Their names double as the installed tool
 * names, and each script is a full function(args) form whose indentation trimIndent removes.
 */
internal fun scriptedToolTemplates(): List<ScriptedToolTemplate> {
    return listOf(
        ScriptedToolTemplate(
            name = "http_json_get",
            displayName = "HTTP JSON GET",
            description = "Fetch JSON from an API and return a compact summary.",
            parameterNames = listOf("url"),
            parameterDescriptions = listOf("HTTP endpoint returning JSON"),
            requiredParameters = listOf("url"),
            script = """
                function(args) {
                  var response = http(args.url, {method: 'GET', headers: {'Accept': 'application/json'}});
                  if (response.status !== 200) {
                    return 'HTTP ' + response.status + ': ' + response.body;
                  }
                  return response.body;
                }
            """.trimIndent(),
        ),
        ScriptedToolTemplate(
            name = "web_text_fetcher",
            displayName = "Web Text Fetcher",
            description = "Fetch a web page and strip it down to readable text.",
            parameterNames = listOf("url"),
            parameterDescriptions = listOf("Web page URL"),
            requiredParameters = listOf("url"),
            script = """
                function(args) {
                  var htmlDoc = fetch_sync(args.url);
                  return html.stripTags(htmlDoc).slice(0, 4000);
                }
            """.trimIndent(),
        ),
        ScriptedToolTemplate(
            name = "tool_pipeline",
            displayName = "Tool Pipeline",
            description = "Call another tool and prepend a label to its result.",
            parameterNames = listOf("tool_name", "query"),
            parameterDescriptions = listOf("Tool to call", "Query value passed to that tool"),
            requiredParameters = listOf("tool_name", "query"),
            script = """
                function(args) {
                  var result = call_tool(args.tool_name, {query: args.query});
                  return '[pipeline:' + args.tool_name + '] ' + result;
                }
            """.trimIndent(),
        ),
    )
}
