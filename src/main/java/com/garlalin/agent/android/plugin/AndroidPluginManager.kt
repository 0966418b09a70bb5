package com.garlalin.agent.android.plugin

private const val MAX_PLUGIN_CALL_DEPTH = 5
private const val MAX_PLUGIN_HTTP_BODY_CHARS = 100000

/**
 * Each run of characters outside letters, digits, dot, underscore and hyphen becomes one
 * underscore, e.g. "my plugin!!" -> "my_plugin_".
 */
internal fun sanitizePluginName(name: String): String =
    name.replace("[^A-Za-z0-9._-]+".toRegex(), "_")

/**
 * Keeps the source order and drops entries whose transform returns null.
 */
private inline fun <K, V> Map<K, V>.mapValuesNotNull(
    transform: (Map.Entry<K, V>) -> V?,
): Map<K, V> {
    val destination = LinkedHashMap<K, V>()
    for (entry in entries) {
        val transformed = transform(entry) ?: continue
        destination[entry.key] = transformed
    }
    return destination
}
