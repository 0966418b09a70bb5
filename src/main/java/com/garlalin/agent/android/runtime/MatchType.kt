/*
 * Lists four kinds of match: keyword, tool hint, explicit and default.
 */
package com.garlalin.agent.android.runtime

enum class MatchType {
    KEYWORD,
    TOOL_HINT,
    EXPLICIT,
    DEFAULT
}
