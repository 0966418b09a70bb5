package com.garlalin.agent.android.state

/**
 * A skill is a reusable block of natural-language instructions for the
 * system prompt.
 *
 * Skills are matched by keyword against user input.
 */
data class AndroidSkillDefinition(
    val name: String,
    val description: String,
    // Full skill body — text placed in the system prompt block.
    val instructions: String,
    // Keywords used to auto-match this skill against user input.
    val triggers: List<String> = emptyList(),
    val isEnabled: Boolean = true,
    val version: String = "1.0.0",
) {
    /**
     * Number of this skill's trigger keywords that appear (as whole words) in [input].
     * Zero when the skill is disabled or nothing matches.
     */
    fun matchScore(input: String): Int {
        if (!isEnabled) return 0
        // Input and triggers are both lowercased, so matching ignores case.
        val lower = input.lowercase()
        // Each trigger counts at most once, however often it appears; duplicate triggers each add
        // one.
        return triggers.count { trigger ->
            val normalized = trigger.trim().lowercase()
            // Blank triggers are skipped; otherwise an empty pattern would match every input.
            if (normalized.isEmpty()) return@count false
            // Lookarounds instead of \b so triggers that start or end with punctuation still
            // match; "c++" matches "use c++ here" but not "c++x".
            val pattern = Regex("(?<!\\w)" + Regex.escape(normalized) + "(?!\\w)")
            pattern.containsMatchIn(lower)
        }
    }

    /** Block embedding this skill's instructions in the system prompt. */
    fun asSystemPromptBlock(): String = """
            <skill name="$name">
            $instructions
            </skill>
        """.trimIndent()

    /** One-line summary entry; [isActive] marks the skill as active. */
    fun asSummaryEntry(isActive: Boolean = false): String {
        // The attribute is omitted entirely when inactive rather than written as false.
        val active = if (isActive) " active=\"true\"" else ""
        return "  <skill name=\"$name\"$active>$description</skill>"
    }
}
