/*
 * Holds a scripted tool's definition: its names, description, parameter name and description
 * lists, required parameters, script source and optional JSON test arguments.
 */
package com.garlalin.agent.android.tools

import kotlinx.serialization.json.JsonObject

data class ScriptedToolTemplate(
    val name: String,
    val displayName: String,
    val description: String,
    val parameterNames: List<String>,
    val parameterDescriptions: List<String>,
    val requiredParameters: List<String>,
    val script: String,
    val testArgs: JsonObject? = null,
)
