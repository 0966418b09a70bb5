package com.garlalin.agent.android.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads `GET {base}/v1/app/version?platform=...`; resolveBaseUrl is called on every fetch, so a
 * changed region or server URL takes effect without rebuilding this object.
 */
class OkHttpAppUpdateApi(
    private val resolveBaseUrl: () -> String,
    private val callFactory: Call.Factory = OkHttpClient(),
) : AppUpdateApi {
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun fetch(platform: String): AppUpdateInfo = withContext(Dispatchers.IO) {
        val url = (resolveBaseUrl().trimEnd('/') + "/v1/app/version").toHttpUrl().newBuilder()
            .addQueryParameter("platform", platform)
            .build()
        callFactory.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            if (!response.isSuccessful) {
                // The body's "message" or "error" text is preferred over the HTTP status line.
                error(
                    root?.get("message")?.stringOrNull()
                        ?: root?.get("error")?.stringOrNull()
                        ?: "Update check failed (${response.code}).",
                )
            }
            root?.toAppUpdateInfo() ?: error("Update response was not a JSON object.")
        }
    }

    private fun JsonObject.toAppUpdateInfo(): AppUpdateInfo {
        val latestVersion = this["latestVersion"]?.stringOrNull()
            ?: error("Update response did not include latestVersion.")
        return AppUpdateInfo(
            latestVersion = latestVersion,
            minVersion = this["minVersion"]?.stringOrNull().orEmpty(),
            criticality = this["criticality"]?.stringOrNull().orEmpty(),
            storeUrl = this["storeUrl"]?.stringOrNull(),
            releaseNotes = this["releaseNotes"]?.stringOrNull().orEmpty(),
            releaseNotesUrl = this["releaseNotesUrl"]?.stringOrNull(),
            meshProtocolVersion = this["meshProtocolVersion"]?.stringOrNull()?.toIntOrNull() ?: 1,
            changelog = (this["changelog"] as? JsonArray).orEmpty().mapNotNull { entry ->
                val version = entry as? JsonObject ?: return@mapNotNull null
                AppChangelogVersion(
                    version = version["version"]?.stringOrNull() ?: return@mapNotNull null,
                    changes = (version["changes"] as? JsonArray).orEmpty().mapNotNull { it.stringOrNull() },
                )
            },
        )
    }

    private fun JsonElement.stringOrNull(): String? = (this as? JsonPrimitive)?.contentOrNull
}
