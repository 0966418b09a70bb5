/*
 * Bundles an HTTP status code, a parsed JSON object body and an optional error message.
 */
package com.garlalin.agent.android.tools

import kotlinx.serialization.json.JsonObject

internal data class JsonHttpResponse(
    val code: Int,
    val root: JsonObject,
    val errorMessage: String?,
)
