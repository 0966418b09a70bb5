/*
 * Lists the two API formats, each with a label for display.
 */
package com.garlalin.agent.android.ui

enum class APIFormat(val displayName: String) {
    OPENAI("OpenAI"),
    ANTHROPIC("Anthropic"),
}
