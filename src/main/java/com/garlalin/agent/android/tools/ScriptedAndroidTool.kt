package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.state.ScriptedToolDefinition
import kotlinx.serialization.json.JsonObject

/**
 * Exposes a script definition as an agent tool; every parameter is declared as a string.
 */
internal class ScriptedAndroidTool(
  private val definitionSource: ScriptedToolDefinition,
  private val runtime: RhinoScriptedToolRuntime,
) : AndroidAgentTool {
  override val definition: ToolDefinition = ToolDefinition(
    name = definitionSource.name,
    description = definitionSource.description,
    parameters = ToolParameters(
      properties = definitionSource.parameterNames
        .mapIndexed { index, name ->
          name to ToolProperty(
            type = "string",
            description = definitionSource.parameterDescriptions.getOrNull(index)
              ?: "Parameter '$name' for scripted tool '${definitionSource.name}'.",
          )
        }
        .toMap(),
      required = definitionSource.requiredParameters,
    ),
  )

  /**
   * Passes the stored definition, not the built ToolDefinition, to the runtime.
   */
  override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult =
    runtime.execute(
      definition = definitionSource,
      arguments = arguments,
      context = context,
    )
}
