/*
 * Writes a string-keyed map as one flat JSON object, keeping only string, number and boolean
 * values as JSON primitives; it works only through a JSON encoder and cannot read maps back.
 */
package com.garlalin.agent.android.tools

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

private object MapSerializer : KSerializer<Map<String, Any>> {
    /**
     * Reuses the JsonObject descriptor because the map is emitted as a single JSON element, not
     * field by field.
     */
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Map<String, Any>) {
        // Any non-JSON encoder fails here with IllegalStateException before anything is written.
        val jsonEncoder = encoder as? JsonEncoder
            ?: error("MapSerializer supports JSON only.")
        // Values of other types are skipped.
        val jsonObject = buildJsonObject {
            // For example, mapOf("a" to 1, "b" to listOf(2)) encodes as {"a":1}.
            value.forEach { (key, item) ->
                when (item) {
                    is String -> put(key, JsonPrimitive(item))
                    is Number -> put(key, JsonPrimitive(item))
                    is Boolean -> put(key, JsonPrimitive(item))
                }
            }
        }
        jsonEncoder.encodeJsonElement(jsonObject)
    }

    override fun deserialize(decoder: Decoder): Map<String, Any> {
        // Decoding always throws IllegalStateException.
        error("MapSerializer is write-only.")
    }
}
