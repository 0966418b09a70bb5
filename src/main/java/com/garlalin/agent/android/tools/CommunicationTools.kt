/*
 * Percent-encodes text as UTF-8 for URLs, writing spaces as %20, not "+".
 */
package com.garlalin.agent.android.tools

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
