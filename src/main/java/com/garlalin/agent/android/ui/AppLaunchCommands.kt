/*
 * Turns an Android launch intent into at most one AppLaunchCommand, trying the shortcut action,
 * then shared ACTION_SEND text, then a custom-scheme URI routed by lowercased host. Query values
 * and path segments are percent-decoded as UTF-8, and blank or unparseable input yields null.
 */
package com.garlalin.agent.android.ui

import android.content.Intent
import android.net.Uri
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

private const val SCHEME = "spectrion"
const val ACTION_SHORTCUT_NEW_CHAT = "com.garlalin.agent.android.action.NEW_CHAT"
const val ACTION_SHORTCUT_OPEN_SETTINGS = "com.garlalin.agent.android.action.OPEN_SETTINGS"

/**
 * The first non-null result wins, so an intent with both a shortcut action and data resolves to
 * the shortcut.
 */
fun parseLaunchCommand(intent: Intent?): AppLaunchCommand? {
    return parseLaunchCommandAction(intent?.action)
        ?: parseSharedTextIntent(intent)
        ?: parseLaunchCommandUri(intent?.data)
}

fun parseLaunchCommandAction(action: String?): AppLaunchCommand? {
    return when (action) {
        ACTION_SHORTCUT_NEW_CHAT -> AppLaunchCommand.NewChat
        ACTION_SHORTCUT_OPEN_SETTINGS -> AppLaunchCommand.OpenSettings
        else -> null
    }
}

fun parseSharedTextIntent(intent: Intent?): AppLaunchCommand? {
    return parseSharedTextPayload(
        action = intent?.action,
        sharedText = intent?.getStringExtra(Intent.EXTRA_TEXT)
    )
}

fun parseSharedTextPayload(
    action: String?,
    sharedText: String?
): AppLaunchCommand? {
    if (action != Intent.ACTION_SEND) return null
    // Trimming first makes whitespace-only text empty, so it yields null rather than a blank
    // prompt.
    val normalizedText = sharedText?.trim().orEmpty()
    return normalizedText.takeIf { it.isNotEmpty() }?.let { prompt ->
        AppLaunchCommand.SendPrompt(prompt = prompt, startFreshChat = true)
    }
}

fun parseLaunchCommandUri(uri: Uri?): AppLaunchCommand? {
    return parseLaunchCommandUriString(uri?.toString())
}

fun parseLaunchCommandUriString(uriString: String?): AppLaunchCommand? {
    // A null string, illegal characters such as a raw space, and any other URI construction error
    // all become null through runCatching.
    val parsed = runCatching { URI(uriString?.trim()) }.getOrNull() ?: return null
    if (!parsed.scheme.equals(SCHEME, ignoreCase = true)) return null

    // An opaque form such as spectrion:prompt has no host and returns null here.
    val host = parsed.host?.lowercase(Locale.ROOT) ?: return null
    val query = parseQueryString(parsed.rawQuery)
    // Decoded path segments, without leading and trailing slashes
    val pathSegments = parsed.rawPath
        ?.trim('/')
        ?.takeIf(String::isNotEmpty)
        ?.split('/')
        ?.map(::decodeUriComponent)
        ?: emptyList()

    return when (host) {
        "prompt" -> query["text"]?.trim()?.takeIf(String::isNotEmpty)?.let { prompt ->
            AppLaunchCommand.SendPrompt(prompt = prompt, startFreshChat = true)
        }

        "chat" -> pathSegments.firstOrNull()?.trim()?.takeIf(String::isNotEmpty)?.let { chatId ->
            AppLaunchCommand.OpenConversation(chatId)
        }

        "new-chat" -> AppLaunchCommand.NewChat
        "channel", "settings" -> AppLaunchCommand.OpenSettings
        "conversation" -> query["id"]?.trim()?.takeIf(String::isNotEmpty)?.let { conversationId ->
            AppLaunchCommand.OpenConversation(conversationId)
        }

        "search" -> AppLaunchCommand.SendPrompt(
            prompt = "What would you like to search for?",
            startFreshChat = false
        )

        "schedule" -> AppLaunchCommand.SendPrompt(
            prompt = "What's on my schedule today? Be brief.",
            startFreshChat = false
        )

        else -> null
    }
}

private fun parseQueryString(rawQuery: String?): Map<String, String> {
    if (rawQuery.isNullOrBlank()) return emptyMap()
    return rawQuery
        .split("&")
        .mapNotNull { pair ->
            val separatorIndex = pair.indexOf('=')
            // Empty pairs from "a=1&&b=2" or a trailing "&" are dropped, a key without "=" maps to
            // "", and with a duplicate key the later value wins in toMap.
            if (pair.isBlank()) {
                null
            } else if (separatorIndex < 0) {
                val key = decodeUriComponent(pair)
                key.takeIf(String::isNotEmpty)?.let { it to "" }
            } else {
                val key = decodeUriComponent(pair.substring(0, separatorIndex))
                key.takeIf(String::isNotEmpty)?.let {
                    it to decodeUriComponent(pair.substring(separatorIndex + 1))
                }
            }
        }
        .toMap()
}

private fun decodeUriComponent(value: String): String {
    // URLDecoder also turns "+" into a space, so text=a+b yields "a b".
    return URLDecoder.decode(value, Charsets.UTF_8)
}
