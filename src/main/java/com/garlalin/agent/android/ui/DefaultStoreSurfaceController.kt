/*
 * Backs the store screen by reading the auth token and server base URL from a settings snapshot,
 * then either running a marketplace search or, for queries under two characters, reading the
 * community list endpoints directly; in both cases it merges in the user's own published items.
 * Install and uninstall branch on the item type string "skill", "tool" or "mcp" and hand the work
 * to the app runtime. MCP installs also resolve a server URL and check required credentials before
 * saving secrets and connecting. The set of installed names comes from the runtime and is used to
 * flag each listed item. Failures from the services come back as Result.failure values rather than
 * being thrown.
 */
package com.garlalin.agent.android.ui

import android.util.Log
import com.garlalin.agent.android.tools.MarketplaceInstallService
import com.garlalin.agent.android.tools.MarketplaceSearchService
import com.garlalin.agent.android.tools.OkHttpMarketplaceInstallService
import com.garlalin.agent.android.tools.OkHttpMarketplaceSearchService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

private const val TAG = "StoreSurface"

/**
 * A single shared instance holds the services, the HTTP client and the JSON parser, so all callers
 * share one connection configuration.
 */
object DefaultStoreSurfaceController : StoreSurfaceController {
    private val searchService: MarketplaceSearchService = OkHttpMarketplaceSearchService()
    private val installService: MarketplaceInstallService = OkHttpMarketplaceInstallService()
    /**
     * Used for the blocking list-endpoint calls below and also passed to the publish service, so
     * both use a 15 s connect and 30 s read timeout.
     */
    private val listClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val listJson = Json { ignoreUnknownKeys = true }
    private val publishService: MarketplacePublishService = OkHttpMarketplacePublishService(listClient)

    /**
     * The type string is passed through unchanged; the short-query path only recognises "all",
     * "skill", "tool" and "mcp".
     */
    override suspend fun search(query: String, type: String): Result<List<MarketplaceUiItem>> {
        val trimmedQuery = query.trim()
        val storeSettings = com.garlalin.agent.android.runtime.AppEnvironment.settingsStore.snapshot()
        // A null or blank token ends the call before any network request; the run block returns
        // from search itself with a failure.
        val authToken = storeSettings.authToken?.takeIf { it.isNotBlank() }
            ?: run {
                Log.e(TAG, "no auth token, returning error")
                return kotlin.Result.failure(IllegalStateException("Sign in first to browse the marketplace."))
            }

        val baseUrl = com.garlalin.agent.android.runtime.resolveBaseUrl(storeSettings.selectedRegion, storeSettings.customServerUrl)
        Log.e(TAG, "search query='$trimmedQuery' type=$type baseUrl=$baseUrl")

        // Read once per search so that every item in both branches is flagged against the same
        // snapshot.
        val installedNames = installedNames()

        // Empty/short query -> fetch all items from list endpoints directly
        if (trimmedQuery.length < 2) {
            // For example, an empty query or "a" (length 0 or 1) takes this branch, while "ab"
            // goes to the search service.
            Log.e(TAG, "query too short, fetching all items via list endpoints")
            val result = fetchAllItems(baseUrl, authToken, type, installedNames)
            val communityItems = if (result.isSuccess) {
                val community = result.getOrThrow()
                // If fetching own items fails, an empty list is used instead, so community items
                // still appear. When the community fetch itself fails, that failure is returned
                // unchanged and own items are never requested.
                val own = publishService.fetchOwnItems(baseUrl, authToken, type, installedNames).getOrDefault(emptyList())
                kotlin.Result.success(mergeMarketplaceItems(community, own))
            } else result
            // A count of -1 in this log line means the result was a failure.
            Log.e(TAG, "fetchAllItems result=${communityItems.isSuccess}, count=${communityItems.getOrNull()?.size ?: -1}")
            return communityItems
        }

        // A search failure is returned at once, and the own-items fetch is skipped.
        val searchedItems = searchService.search(baseUrl, authToken, trimmedQuery, type).getOrElse { return kotlin.Result.failure(it) }
        // An item is marked installed by an exact, case-sensitive match of its name against the
        // installed set.
        val mapped = searchedItems.map { it.toUi(installed = it.name in installedNames) }
        val ownForQuery = publishService.fetchOwnItems(baseUrl, authToken, type, installedNames).getOrDefault(emptyList())
        // Search results go first and own items second in the arguments to the merge.
        return kotlin.Result.success(mergeMarketplaceItems(mapped, ownForQuery))
    }

    /**
     * Runs the blocking list calls on the IO dispatcher. Type "all" queries all three endpoints,
     * and a single type queries one; an unrecognised type yields an empty successful list. Because
     * fetchListEndpoint turns its own errors into null, a failing endpoint only drops its items
     * and does not fail the whole call.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun fetchAllItems(
        baseUrl: String,
        authToken: String,
        type: String,
        installedNames: Set<String>,
    ): Result<List<MarketplaceUiItem>> = try {
        val all = withContext(Dispatchers.IO) {
            val items = mutableListOf<MarketplaceUiItem>()
            // Removing a trailing slash keeps the appended paths from containing a double slash.
            val base = baseUrl.trimEnd('/')
            if (type == "all" || type == "skill") {
                val skills = fetchListEndpoint(
                    url = "$base/v1/community/skills?limit=100",
                    authToken = authToken,
                    arrayKey = "skills",
                    itemType = "skill",
                    installedNames = installedNames,
                )
                // A null result (HTTP error, bad body or exception) adds nothing for this type.
                if (skills != null) items.addAll(skills)
            }
            if (type == "all" || type == "tool") {
                val tools = fetchListEndpoint(
                    url = "$base/v1/community/tools?limit=100",
                    authToken = authToken,
                    arrayKey = "tools",
                    itemType = "tool",
                    installedNames = installedNames,
                )
                if (tools != null) items.addAll(tools)
            }
            if (type == "all" || type == "mcp") {
                val mcp = fetchListEndpoint(
                    url = "$base/v1/community/mcp?limit=100",
                    authToken = authToken,
                    arrayKey = "servers",
                    itemType = "mcp",
                    installedNames = installedNames,
                )
                if (mcp != null) items.addAll(mcp)
            }
            // Sorts featured items first, then by rating, then by downloads, all descending. For
            // example, a featured item rated 3.0 comes before an unfeatured one rated 5.0.
            items.sortWith(
                compareByDescending<MarketplaceUiItem> { it.featured }
                    .thenByDescending { it.rating }
                    .thenByDescending { it.downloads },
            )
            items
        }
        kotlin.Result.success(all)
    } catch (error: Throwable) {
        kotlin.Result.failure(error)
    }

    /**
     * Makes a blocking HTTP call, so callers must run it off the main thread, as fetchAllItems
     * does. It returns null on a non-2xx status, a missing body, a missing array key or any
     * Exception, and it skips elements that lack an id or name.
     */
    @Suppress("TooGenericExceptionCaught")
    fun fetchListEndpoint(
        url: String,
        authToken: String,
        arrayKey: String,
        itemType: String,
        installedNames: Set<String>,
    ): List<MarketplaceUiItem>? {
        return try {
            Log.e(TAG, "fetching $url (key=$arrayKey)")
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $authToken")
                .get()
                .build()
            val response = listClient.newCall(request).execute()
            response.use {
                Log.e(TAG, "$url → HTTP ${response.code}")
                if (!response.isSuccessful) {
                    // Only the first 200 characters of an error body are logged.
                    val body = response.body?.string()?.take(200)
                    Log.e(TAG, "HTTP error body: $body")
                    return null
                }
                val body = response.body?.string() ?: return@use null
                // This first parse only supplies keys for the log, and a parse failure here falls
                // back to an empty set. The parse below throws on invalid or non-object JSON,
                // which the catch turns into null.
                val keys = runCatching { listJson.parseToJsonElement(body).jsonObject.keys }.getOrDefault(emptySet())
                Log.e(TAG, "response body length=${body.length}, keys=$keys")
                val root = listJson.parseToJsonElement(body).jsonObject
                // If the key exists but is not an array, jsonArray throws, and the call also ends
                // in null.
                val arr = root[arrayKey]?.jsonArray
                if (arr == null) {
                    Log.e(TAG, "key '$arrayKey' not found in response, available keys: ${root.keys}")
                    return null
                }
                Log.e(TAG, "parsed ${arr.size} $itemType items")
                return buildList {
                    for (element in arr) {
                        val obj = element.jsonObject
                        // Elements with no id or name are skipped rather than failing the whole
                        // list.
                        val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: continue
                        val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: continue
                        add(
                            MarketplaceUiItem(
                                id = id,
                                name = name,
                                itemType = itemType,
                                description = obj["description"]?.jsonPrimitive?.contentOrNull ?: "",
                                rating = (obj["rating"]?.jsonPrimitive?.doubleOrNull
                                    ?: obj["rating_avg"]?.jsonPrimitive?.doubleOrNull) ?: 0.0,
                                downloads = obj["downloads"]?.jsonPrimitive?.intOrNull ?: 0,
                                featured = obj["featured"]?.jsonPrimitive?.contentOrNull == "true" ||
                                    obj["featured"]?.jsonPrimitive?.intOrNull == 1,
                                defaultUrl = obj["default_url"]?.jsonPrimitive?.contentOrNull ?: "",
                                isInstalled = name in installedNames,
                                category = obj["category"]?.jsonPrimitive?.contentOrNull ?: "general",
                                author = obj["author"]?.jsonPrimitive?.contentOrNull
                                    ?: obj["user_name"]?.jsonPrimitive?.contentOrNull
                                    ?: "",
                                status = obj["status"]?.jsonPrimitive?.contentOrNull,
                            ),
                        )
                    }
                }
            }
        } catch (exception: Exception) {
            // Exception, not Throwable, is caught here, so Errors still propagate to
            // fetchAllItems' catch.
            null
        }
    }

    /**
     * Requires a non-blank token, then fetches the item by id for its type and registers it with
     * the runtime.
     */
    override suspend fun install(request: MarketplaceInstallRequest): Result<String> {
        val storeSettings = com.garlalin.agent.android.runtime.AppEnvironment.settingsStore.snapshot()
        val authToken = storeSettings.authToken?.takeIf { it.isNotBlank() }
            ?: return kotlin.Result.failure(IllegalStateException("Sign in first to install marketplace items."))
        val baseUrl = com.garlalin.agent.android.runtime.resolveBaseUrl(storeSettings.selectedRegion, storeSettings.customServerUrl)

        return when (request.item.itemType) {
            "skill" -> {
                val skill = installService.installSkill(baseUrl, authToken, request.item.id)
                    .getOrElse { return kotlin.Result.failure(it) }
                // The success message uses the name from the downloaded skill rather than the
                // listing's name.
                com.garlalin.agent.android.runtime.AppEnvironment.installMarketplaceSkill(skill)
                kotlin.Result.success("Installed skill '${skill.name}'.")
            }
            "tool" -> {
                val tool = installService.installTool(baseUrl, authToken, request.item.id)
                    .getOrElse { return kotlin.Result.failure(it) }
                // The success message uses the name of the definition the runtime returns.
                val definition = com.garlalin.agent.android.runtime.AppEnvironment.installMarketplaceTool(tool)
                kotlin.Result.success("Installed tool '${definition.name}'.")
            }
            "mcp" -> {
                val server = installService.installMcp(baseUrl, authToken, request.item.id)
                    .getOrElse { return kotlin.Result.failure(it) }
                // Wraps validation so that the IllegalArgumentException from require, and any
                // runtime error, come back as a failure.
                try {
                    // Credentials the server declares take priority; the listing's list is used
                    // only when the server's list is empty.
                    val requiredCredentials = server.requiredCredentials.ifEmpty { request.item.requiredCredentials }
                    // The URL is chosen in this order: a non-blank custom URL, then the server
                    // default, then the listing default. A custom URL of "  " counts as blank and
                    // falls through.
                    val resolvedUrl = request.customUrl?.trim()?.takeIf { it.isNotBlank() }
                        ?: server.defaultUrl.ifBlank { request.item.defaultUrl }
                    require(resolvedUrl.isNotBlank()) { "Enter the MCP server URL for '${server.name}'." }
                    // Keys and values are trimmed, and entries whose key or value is then empty
                    // are dropped. For example, " token ":" abc " becomes "token":"abc", while
                    // "key":"  " is removed.
                    val normalizedCredentials = request.credentials
                        .mapKeys { it.key.trim() }
                        .mapValues { it.value.trim() }
                        .filterKeys { it.isNotEmpty() }
                        .filterValues { it.isNotEmpty() }
                    // A required credential that is absent after normalisation is reported by its
                    // label, not its key.
                    val missingRequiredFields = requiredCredentials.filter { credential ->
                        credential.isRequired && normalizedCredentials[credential.key].isNullOrBlank()
                    }
                    require(missingRequiredFields.isEmpty()) {
                        "Missing required credentials for '${server.name}': ${missingRequiredFields.joinToString(", ") { it.label }}."
                    }
                    // Secrets are saved before connecting, under the server name.
                    com.garlalin.agent.android.runtime.AppEnvironment.saveMarketplaceMcpSecrets(server.name, normalizedCredentials)
                    val tools = com.garlalin.agent.android.runtime.AppEnvironment.connectMarketplaceMcpServer(server.name, resolvedUrl)
                    // The count decides the plural: 1 gives "tool", while 0 or 3 give "tools".
                    kotlin.Result.success("Connected MCP server '${server.name}' with $tools tool${if (tools == 1) "" else "s"}.")
                } catch (error: Throwable) {
                    kotlin.Result.failure(error)
                }
            }
            else -> kotlin.Result.failure(IllegalArgumentException("Unknown marketplace item type: ${request.item.itemType}"))
        }
    }

    /**
     * Removes by name through the runtime; a false return becomes a "not installed" failure.
     */
    override fun uninstall(item: MarketplaceUiItem): Result<String> = when (item.itemType) {
        "skill" -> {
            if (com.garlalin.agent.android.runtime.AppEnvironment.uninstallMarketplaceSkill(item.name)) {
                kotlin.Result.success("Removed skill '${item.name}'.")
            } else {
                kotlin.Result.failure(IllegalStateException("Skill '${item.name}' is not installed."))
            }
        }
        "tool" -> {
            if (com.garlalin.agent.android.runtime.AppEnvironment.uninstallMarketplaceTool(item.name)) {
                kotlin.Result.success("Removed tool '${item.name}'.")
            } else {
                kotlin.Result.failure(IllegalStateException("Tool '${item.name}' is not installed."))
            }
        }
        "mcp" -> {
            if (com.garlalin.agent.android.runtime.AppEnvironment.disconnectMarketplaceMcpServer(item.name)) {
                kotlin.Result.success("Removed MCP server '${item.name}'.")
            } else {
                kotlin.Result.failure(IllegalStateException("MCP server '${item.name}' is not installed."))
            }
        }
        else -> kotlin.Result.failure(IllegalArgumentException("Unknown marketplace item type: ${item.itemType}"))
    }

    /**
     * Delegates to the runtime, and search uses it to mark items as installed.
     */
    override fun installedNames(): Set<String> = com.garlalin.agent.android.runtime.AppEnvironment.installedMarketplaceNames()
}
