/*
 * Picks which agent should handle a chat message by keyword scoring and returns a RouteResult with
 * the agent id, confidence, match type and reason. resolve first reads an on/off flag persisted in
 * SharedPreferences and skips very short messages. It then scores every agent the registry lists
 * through scoreAgent and keeps the highest score. Agents that have an entry in the built-in
 * pattern table are scored only by weighted substrings. Other agents are scored by their name,
 * words from their system prompt and their skills. The agent changes only when the best score
 * reaches 0.3 and belongs to a different agent.
 */
package com.garlalin.agent.android.runtime

import android.content.SharedPreferences

class IntentRouter(
    private val prefs: SharedPreferences,
    private val registryProvider: () -> AgentRegistry,
) {
    companion object {
        private const val PREF_KEY = "intent_router_enabled"

        /**
         * A pattern matches as a plain substring of the lowercased message, so it must itself be
         * lowercase, and a word stem matches any ending. Weights of all matching entries add up.
         */
        private data class PatternEntry(val pattern: String, val weight: Double, val desc: String)

        /**
         * Keys must equal registry agent ids. An agent whose id appears here is never scored by
         * name, system prompt or skills.
         */
        private val AGENT_PATTERNS: Map<String, List<PatternEntry>> = mapOf(
            "coder" to listOf(
                PatternEntry("напиши код", 0.8, "explicit code request"),
                PatternEntry("write code", 0.8, "explicit code request"),
                PatternEntry("fix bug", 0.7, "bug fix request"),
                PatternEntry("исправь баг", 0.7, "bug fix request"),
                PatternEntry("debug", 0.6, "debugging"),
                PatternEntry("refactor", 0.6, "refactoring"),
                PatternEntry("implement", 0.5, "implementation"),
                PatternEntry("реализуй", 0.5, "implementation"),
                PatternEntry("algorithm", 0.5, "algorithm"),
                PatternEntry("алгоритм", 0.5, "algorithm"),
                PatternEntry("swift", 0.5, "Swift lang"),
                PatternEntry("python", 0.5, "Python lang"),
                PatternEntry("javascript", 0.5, "JS lang"),
                PatternEntry("kotlin", 0.5, "Kotlin lang"),
                PatternEntry("sql", 0.5, "SQL"),
                PatternEntry("regex", 0.5, "regex"),
                PatternEntry("compile", 0.5, "compilation"),
                PatternEntry("error", 0.3, "error mention"),
                PatternEntry("ошибк", 0.3, "error mention"),
            ),
            "researcher" to listOf(
                PatternEntry("найди информаци", 0.7, "info search"),
                PatternEntry("find information", 0.7, "info search"),
                PatternEntry("research", 0.7, "research"),
                PatternEntry("исследу", 0.7, "research"),
                PatternEntry("поищи", 0.6, "search"),
                PatternEntry("what is", 0.3, "question"),
                PatternEntry("что такое", 0.3, "question"),
                PatternEntry("compare", 0.5, "comparison"),
                PatternEntry("сравни", 0.5, "comparison"),
                PatternEntry("analyze", 0.4, "analysis"),
                PatternEntry("анализ", 0.4, "analysis"),
                PatternEntry("statistics", 0.5, "statistics"),
                PatternEntry("статистик", 0.5, "statistics"),
                PatternEntry("latest news", 0.6, "news"),
                PatternEntry("последние новости", 0.6, "news"),
                PatternEntry("погод", 0.5, "weather"),
                PatternEntry("weather", 0.5, "weather"),
            ),
            "writer" to listOf(
                PatternEntry("напиши текст", 0.7, "write text"),
                PatternEntry("write text", 0.7, "write text"),
                PatternEntry("write letter", 0.7, "write letter"),
                PatternEntry("write email", 0.7, "write email"),
                PatternEntry("essay", 0.7, "essay"),
                PatternEntry("эссе", 0.7, "essay"),
                PatternEntry("article", 0.6, "article"),
                PatternEntry("story", 0.6, "story"),
                PatternEntry("poem", 0.7, "poem"),
                PatternEntry("стих", 0.7, "poem"),
                PatternEntry("rewrite", 0.5, "rewrite"),
                PatternEntry("перепиши", 0.5, "rewrite"),
                PatternEntry("rephrase", 0.6, "rephrase"),
                PatternEntry("translate", 0.5, "translate"),
                PatternEntry("переведи", 0.5, "translate"),
                PatternEntry("blog post", 0.6, "blog"),
                PatternEntry("сценарий", 0.6, "script"),
            ),
        )

        /**
         * These tokens are tested against the lowercased message. Any number of hits adds a flat
         * 0.6 once.
         */
        private val CODE_SYNTAX_TOKENS = listOf("```", "func ", "def ", "import ", "class ", "var ")
    }

    /**
     * On the first call the missing key is written as true, so routing defaults to on and the
     * stored value becomes explicit. apply() writes asynchronously.
     */
    fun isAutoRoutingEnabled(): Boolean {
        if (!prefs.contains(PREF_KEY)) {
            prefs.edit().putBoolean(PREF_KEY, true).apply()
            return true
        }
        return prefs.getBoolean(PREF_KEY, true)
    }

    fun setAutoRoutingEnabled(value: Boolean) {
        prefs.edit().putBoolean(PREF_KEY, value).apply()
    }

    fun resolve(message: String, currentAgentId: String): RouteResult {
        if (!isAutoRoutingEnabled()) {
            return RouteResult(
                agentId = currentAgentId,
                confidence = 1.0,
                matchedBy = MatchType.DEFAULT,
                reason = "Auto-routing disabled",
            )
        }

        // Length is measured after trimming. "fix it" has 6 characters, so it stays with the
        // current agent at confidence 0.5.
        val lower = message.lowercase().trim()
        if (lower.length < 10) {
            return RouteResult(
                agentId = currentAgentId,
                confidence = 0.5,
                matchedBy = MatchType.DEFAULT,
                reason = "Message too short for classification",
            )
        }

        // The provider is called on every resolve, so agents added to or removed from the registry
        // take effect at once.
        val registry = registryProvider()
        // Starting at 0.0 with a strict > comparison means an agent scoring 0 never wins. On a
        // tie, the agent listed earlier keeps the lead.
        var bestScore = 0.0
        var bestAgent = currentAgentId
        var bestReason = ""

        for (agentId in registry.listAgentIds()) {
            val (score, reason) = scoreAgent(agentId, lower, registry)
            if (score > bestScore) {
                bestScore = score
                bestAgent = agentId
                bestReason = reason
            }
        }

        val threshold = 0.3
        // Example: "please debug this python function" gives coder 0.6 + 0.5 = 1.1, which
        // scoreAgent caps to 1.0. "function" has no space after "func", so the syntax bonus is not
        // added, and coder is chosen if it is not already current.
        if (bestScore >= threshold && bestAgent != currentAgentId) {
            return RouteResult(
                agentId = bestAgent,
                confidence = bestScore.coerceAtMost(1.0),
                matchedBy = MatchType.KEYWORD,
                reason = bestReason,
            )
        }

        // Confidence is the inverse of the best rival score, with a floor of 0.5. A best score of
        // 0.2 gives 0.8. If the current agent itself scored 0.9, the result is 0.1, raised to 0.5.
        return RouteResult(
            agentId = currentAgentId,
            confidence = (1.0 - bestScore).coerceAtLeast(0.5),
            matchedBy = MatchType.DEFAULT,
            reason = "Current agent is best match",
        )
    }

    private fun scoreAgent(
        agentId: String,
        message: String,
        registry: AgentRegistry,
    ): Pair<Double, String> {
        // An unknown id scores 0, so it can never be selected.
        val agent = registry.agent(agentId) ?: return Pair(0.0, "agent not found")

        // A fixed 0.1 is below the 0.3 threshold, so routing never switches to the default agent.
        if (agent.isDefault) return Pair(0.1, "default agent")

        var score = 0.0
        val reasons = mutableListOf<String>()

        val patterns = AGENT_PATTERNS[agentId]
        if (patterns != null) {
            for (entry in patterns) {
                if (message.contains(entry.pattern)) {
                    score += entry.weight
                    reasons.add(entry.desc)
                }
            }

            // The syntax bonus is added only inside the pattern branch, and only for the id
            // "coder".
            if (agentId == "coder") {
                if (CODE_SYNTAX_TOKENS.any { message.contains(it) }) {
                    score += 0.6
                    reasons.add("code syntax detected")
                }
            }
        } else {
            // Agents without built-in patterns are scored by name, system prompt words and skills.
            val agentName = agent.name.lowercase()
            if (message.contains(agentName)) {
                score += 0.5
                reasons.add("agent name '${agent.name}' mentioned")
            }

            val systemPrompt = agent.systemPrompt
            if (systemPrompt != null) {
                // Only the first 500 characters of the prompt are used. Both texts are split on
                // anything outside Latin, Cyrillic and digits, and words under 4 characters are
                // dropped. Sets count a repeated word once.
                val promptLower = systemPrompt.take(500).lowercase()
                val promptWords = promptLower.split(Regex("[^a-zA-Zа-яА-Я0-9]+"))
                    .filter { it.length >= 4 }
                    .toSet()
                val messageWords = message.split(Regex("[^a-zA-Zа-яА-Я0-9]+"))
                    .filter { it.length >= 4 }
                    .toSet()
                val matches = messageWords.count { it in promptWords }
                if (matches > 0) {
                    // Each shared word adds 0.15, so 3 words give 0.45, and 4 or more are capped
                    // at 0.6.
                    score += (matches * 0.15).coerceAtMost(0.6)
                    reasons.add("$matches keyword(s) from system prompt")
                }
            }

            for (skill in agent.skills) {
                // A skill such as "web_search" matches either "web search" or "web_search" in the
                // message. Each matching skill adds 0.4.
                val skillLower = skill.lowercase().replace('_', ' ')
                if (message.contains(skillLower) || message.contains(skill.lowercase())) {
                    score += 0.4
                    reasons.add("skill '$skill' relevant")
                }
            }
        }

        // The total is capped at 1.0, so several strong matches cannot push the confidence in
        // resolve above 1.
        return Pair(
            score.coerceAtMost(1.0),
            if (reasons.isEmpty()) "no match" else reasons.joinToString(", "),
        )
    }
}
