package com.garlalin.agent.android.tools

import java.net.URLConnection
import java.util.Locale

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType

private val ttsJson = Json { ignoreUnknownKeys = true }

private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

/**
 * Parameters and case are dropped first, so "Audio/MPEG; charset=x" becomes "audio/mpeg" and maps
 * to "mp3". Null or unmatched types fall back to "mp3".
 */
private fun extensionForContentType(contentType: String?): String {
    val normalized = contentType
        ?.substringBefore(';')
        ?.trim()
        ?.lowercase(Locale.ROOT)
        .orEmpty()
    return when (normalized) {
        "audio/mpeg", "audio/mp3" -> "mp3"
        "audio/wav", "audio/x-wav" -> "wav"
        "audio/ogg" -> "ogg"
        "audio/aac", "audio/mp4", "audio/m4a" -> "m4a"
        else -> URLConnection.guessContentTypeFromName("sample.$normalized")
            ?.substringAfterLast('.', "mp3")
            ?: "mp3"
    }
}

/**
 * Each run of characters outside [A-Za-z0-9._-] becomes "_", and underscores at either end are
 * removed. For example, " My file!" becomes "My_file". Null or all-symbol input gives an empty
 * stem.
 */
private fun sanitizeFileStem(name: String?): String {
    return name
        ?.trim()
        ?.replace(Regex("[^A-Za-z0-9._-]+"), "_")
        ?.trim('_')
        .orEmpty()
}
