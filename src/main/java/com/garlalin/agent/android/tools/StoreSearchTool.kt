package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.SecretFieldSchema
import com.garlalin.agent.android.state.SecretFieldType
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Builds a field schema from a JSON payload; returns null only when "key" is missing or not a
 * string.
 */
internal fun parseSecretFieldSchema(payload: JsonObject): SecretFieldSchema? {
    val key = payload["key"]?.jsonPrimitive?.contentOrNull ?: return null
    // Label falls back to "label", then "name", then the key itself, so it is never null.
    val label = payload["label"]?.jsonPrimitive?.contentOrNull
        ?: payload["name"]?.jsonPrimitive?.contentOrNull
        ?: key
    // The field type is resolved by its wire name, which may be null when absent.
    val type = SecretFieldType.fromWireName(payload["field_type"]?.jsonPrimitive?.contentOrNull)
    // A missing or non-boolean "is_required" counts as required.
    val required = payload["is_required"]?.jsonPrimitive?.booleanOrNull ?: true
    val placeholder = payload["placeholder"]?.jsonPrimitive?.contentOrNull

    return SecretFieldSchema(
        key = key,
        label = label,
        fieldType = type,
        isRequired = required,
        placeholder = placeholder,
    )
}

// URLEncoder writes spaces as '+', so they are turned into "%20" here.
internal fun encodeStoreQuery(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
