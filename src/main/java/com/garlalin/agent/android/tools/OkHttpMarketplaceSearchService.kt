/*
 * Searches the community marketplace over HTTP and maps the JSON answers into MarketplaceItem
 * values. search picks the endpoints for the type and sends one bearer-authenticated GET per
 * endpoint, in order. It parses the array under each endpoint's key, joins the lists and cuts the
 * result to limit. Any exception, including a non-success status, makes the whole Result a
 * failure, so one failing endpoint also drops the items already read from the others.
 */
package com.garlalin.agent.android.tools

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Searches the community list endpoints (the ones the store screen lists and installs from) with
 * the query as a parameter; "all" asks skills, tools and MCP servers in turn.
 */
class OkHttpMarketplaceSearchService(
    private val callFactory: Call.Factory = OkHttpClient(),
) : MarketplaceSearchService {
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun search(
        baseUrl: String,
        authToken: String,
        query: String,
        type: String,
        limit: Int,
    ): Result<List<MarketplaceItem>> = runCatching {
        // Each triple holds the item type, the URL path and the JSON array key. An unknown type
        // matches none of them, which gives an empty success without sending any request.
        val endpoints = listOf(
            Triple("skill", "skills", "skills"),
            Triple("tool", "tools", "tools"),
            Triple("mcp", "mcp", "servers"),
        ).filter { type == "all" || type == it.first }
        // limit is sent to each endpoint, so "all" can gather up to three times limit. With limit
        // 10 that is up to 30 items, and take(limit) keeps the first 10, which favours skills,
        // then tools, then MCP servers.
        endpoints.flatMap { (itemType, path, arrayKey) ->
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/v1/community/$path?q=${encodeStoreQuery(query)}&limit=$limit")
                .header("Authorization", "Bearer $authToken")
                .get()
                .build()
            callFactory.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("Marketplace search failed (HTTP ${response.code})")
                // A missing or empty body becomes an empty string, which the JSON parser rejects,
                // so the search fails.
                val root = json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
                // An entry without an id or a name is dropped. Other missing fields fall back to
                // an empty string, 0, false or null.
                root[arrayKey]?.jsonArray.orEmpty().mapNotNull { element ->
                    val obj = element.jsonObject
                    // rating is read from rating, then from rating_avg, then defaults to 0.0.
                    // featured is true for the text or boolean true or for the number 1.
                    MarketplaceItem(
                        id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                        name = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                        itemType = itemType,
                        description = obj["description"]?.jsonPrimitive?.contentOrNull ?: "",
                        rating = (obj["rating"]?.jsonPrimitive?.doubleOrNull
                            ?: obj["rating_avg"]?.jsonPrimitive?.doubleOrNull) ?: 0.0,
                        downloads = obj["downloads"]?.jsonPrimitive?.intOrNull ?: 0,
                        featured = obj["featured"]?.jsonPrimitive?.contentOrNull == "true" ||
                            obj["featured"]?.jsonPrimitive?.intOrNull == 1,
                        mode = obj["mode"]?.jsonPrimitive?.contentOrNull,
                        defaultUrl = obj["default_url"]?.jsonPrimitive?.contentOrNull ?: "",
                        requiredCredentials = obj["required_credentials"]?.jsonArray
                            ?.mapNotNull { parseSecretFieldSchema(it.jsonObject) }
                            ?: emptyList(),
                    )
                }
            }
        }.take(limit)
    }
}
