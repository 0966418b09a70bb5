/*
 * Creates ToolResult values and turns a ToolDefinition into nested maps shaped as OpenAI,
 * Anthropic and Ollama tool schemas, copying the name, description, type, properties and required
 * list into each.
 */
package com.garlalin.agent.android.core.tool

// ========== ToolResult ==========
fun toolSuccess(content: String) = ToolResult(content = content, isError = false)

/**
 * The message goes into content, and only isError marks the result as a failure.
 */
fun toolError(message: String) = ToolResult(content = message, isError = true)

// ========== Tool definition to API format ==========
fun ToolDefinition.toOpenAiFormat(): Map<String, Any> = mapOf(
    "type" to "function",
    "function" to mapOf(
        "name" to name,
        "description" to description,
        "parameters" to mapOf(
            "type" to parameters.type,
            "properties" to parameters.properties.mapValues {
                buildMap {
                    put("type", it.value.type)
                    put("description", it.value.description)
                    // The enum key is added only when the property has a list, so plain properties
                    // leave it out.
                    it.value.enum?.let { enum -> put("enum", enum) }
                }
            },
            "required" to parameters.required
        )
    )
)

/**
 * Same schema as the OpenAI form, but with no function wrapper and placed under input_schema.
 */
fun ToolDefinition.toAnthropicFormat(): Map<String, Any> = mapOf(
    "name" to name,
    "description" to description,
    "input_schema" to mapOf(
        "type" to parameters.type,
        "properties" to parameters.properties.mapValues {
            buildMap {
                put("type", it.value.type)
                put("description", it.value.description)
                it.value.enum?.let { enum -> put("enum", enum) }
            }
        },
        "required" to parameters.required
    )
)

/**
 * Ollama reuses the OpenAI function shape unchanged.
 */
fun ToolDefinition.toOllamaFormat(): Map<String, Any> = toOpenAiFormat()
