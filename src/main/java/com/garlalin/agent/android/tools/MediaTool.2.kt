package com.garlalin.agent.android.tools

import java.util.Base64

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType

internal val mediaJson = Json { ignoreUnknownKeys = true }

internal val mediaJsonMediaType = "application/json; charset=utf-8".toMediaType()

internal fun MediaInput.toDataUri(): String =
    "data:$mimeType;base64,${Base64.getEncoder().encodeToString(bytes)}"

internal fun extensionForMimeType(mimeType: String): String {
    return when (mimeType.lowercase()) {
        "image/jpeg" -> "jpg"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        "image/png" -> "png"
        else -> "png"
    }
}

internal fun sanitizeMediaName(value: String): String {
    // Runs of characters outside letters, digits, dot, underscore and hyphen collapse to one
    // underscore, then edge underscores are dropped; "my photo!.png" becomes "my_photo_.png".
    // Input with no allowed characters yields an empty string.
    return value.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_')
}
