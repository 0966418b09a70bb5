/*
 * Lists the sources a chunk can come from, each with a lowercase label.
 */
package com.garlalin.agent.android.ui.settings

/** chunk 的来源 */
enum class ChunkSource(val label: String) {
    Memory("memory"),
    Conversation("conversation"),
    Document("document"),
    Skill("skill")
}
