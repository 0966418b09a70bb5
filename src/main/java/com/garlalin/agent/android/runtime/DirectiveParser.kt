/*
 * DirectiveParser turns a prompt that begins with the configured prefix into a DirectiveResult;
 * otherwise parse returns null and the text stays an ordinary message. parse trims the prompt,
 * removes the prefix, and splits the rest on single spaces into at most three pieces: the command,
 * the first argument, and the unsplit remainder. It then checks the command against the enabled
 * set and routes it to a helper. Each helper pairs a Directive with the leftover text and a reply;
 * usage and error replies are marked terminal. extractCleanMessage works out the leftover text
 * separately, from the original message. isDirective repeats the prefix and enabled checks without
 * building a result.
 */
package com.garlalin.agent.android.runtime

/**
 * Directive Parser - Parses inline commands like /model, /think, /reset from prompts.
 *
 * Key features:
 * - Parse multiple directive types
 * - Extract directive from message
 * - Return cleaned message without directive
 * - Support aliases and validation
 */
class DirectiveParser(
    private val config: DirectiveParserConfig = DirectiveParserConfig()
) {
    /**
     * Parse a message for inline directives.
     *
     * @param message The user message to parse
     * @return DirectiveResult with parsed directive and cleaned message, or null if no directive
     */
    fun parse(message: String): DirectiveResult? {
        val trimmed = message.trim()

        // Must start with prefix
        if (!trimmed.startsWith(config.prefix)) {
            return null
        }

        // Extract command and args
        val withoutPrefix = trimmed.removePrefix(config.prefix)
        // The limit of 3 keeps the tail intact. For example, "/model opus hi there" gives
        // ["model", "opus", "hi there"].
        val parts = withoutPrefix.split(" ", limit = 3)

        // Only the command is lowercased, so "/MODEL" matches, while arguments such as model names
        // keep their case.
        val command = parts.firstOrNull()?.lowercase() ?: return null

        // Check if directive is enabled
        if (command !in config.enabledDirectives) {
            // Unknown or disabled commands give null, the same as text without a prefix.
            return null
        }

        // args holds at most two items: the first argument, and everything after it as one string.
        val args = parts.drop(1)
        // This re-trims and re-splits the original message rather than reusing parts.
        val cleaned = extractCleanMessage(message)

        // A name added to enabledDirectives that has no branch here falls to else and yields null.
        return when (command) {
            "model" -> parseModel(args, cleaned)
            "think" -> parseThink(args, cleaned)
            "elevated" -> parseBoolDirective(args, cleaned) { enabled -> Directive.Elevated(enabled) }
            "verbose" -> parseBoolDirective(args, cleaned) { enabled -> Directive.Verbose(enabled) }
            "reset" -> DirectiveResult(Directive.Reset, "", isTerminal = true, directResponse = "Context reset. Starting fresh.")
            "status" -> DirectiveResult(Directive.Status, "", isTerminal = true)
            "compact" -> DirectiveResult(Directive.Compact, "", isTerminal = true, directResponse = "Compacting conversation history...")
            "help" -> parseHelp()
            "skill" -> parseSkill(args, cleaned)
            "agent" -> parseAgent(args, cleaned)
            else -> null
        }
    }

    /**
     * Check if a message contains a directive.
     */
    fun isDirective(message: String): Boolean {
        val trimmed = message.trim()
        if (!trimmed.startsWith(config.prefix)) return false

        // With limit 2 only the command word matters, so arguments are never validated here.
        // "/think bogus" counts as a directive even though parse answers it with an error.
        val command = trimmed.removePrefix(config.prefix).split(" ", limit = 2).firstOrNull()?.lowercase()
        return command in config.enabledDirectives
    }

    private fun parseModel(args: List<String>, cleaned: String): DirectiveResult {
        if (args.isEmpty()) {
            // A bare "/model" returns a terminal usage reply that lists the alias keys in sorted
            // order.
            return DirectiveResult(
                directive = Directive.Model(null, ""),
                cleanedMessage = cleaned,
                directResponse = buildString {
                    appendLine("Usage: /model <name>")
                    append("Aliases: ${config.modelAliases.keys.sorted().joinToString(", ")}")
                },
                isTerminal = true
            )
        }

        val modelInput = args.first()
        // The lowercased input is looked up before the colon check, so an alias wins even if the
        // same name could be read as provider-qualified.
        val resolvedModel = config.modelAliases[modelInput.lowercase()]

        return if (resolvedModel != null) {
            // Alias matched
            DirectiveResult(
                directive = Directive.Model(null, resolvedModel),
                cleanedMessage = cleaned,
                directResponse = "Switching to $resolvedModel"
            )
        } else if (modelInput.contains(":")) {
            // Provider-qualified model
            val parts = modelInput.split(":", limit = 2)
            // The split happens at the first colon only. "acme:big:v2" gives provider "acme" and
            // model "big:v2".
            val provider = parts[0]
            val model = parts[1]
            DirectiveResult(
                directive = Directive.Model(provider, model),
                cleanedMessage = cleaned,
                directResponse = "Switching to $model on $provider"
            )
        } else {
            // Plain model name
            DirectiveResult(
                directive = Directive.Model(null, modelInput),
                cleanedMessage = cleaned,
                directResponse = "Switching to $modelInput"
            )
        }
    }

    private fun parseThink(args: List<String>, cleaned: String): DirectiveResult {
        if (args.isEmpty()) {
            return DirectiveResult(
                directive = Directive.Think(ThinkingLevel.LOW),
                cleanedMessage = cleaned,
                directResponse = "Usage: /think <level>\nLevels: off, low, medium, high, xhigh",
                isTerminal = true
            )
        }

        // The digits 0 to 4 map to the levels in order, so "/think 3" is the same as "/think
        // high".
        val level = when (args[0].lowercase()) {
            "off", "none", "0" -> ThinkingLevel.OFF
            "low", "1" -> ThinkingLevel.LOW
            "medium", "med", "2" -> ThinkingLevel.MEDIUM
            "high", "3" -> ThinkingLevel.HIGH
            "xhigh", "extra", "max", "4" -> ThinkingLevel.XHIGH
            else -> {
                // An unrecognised level still returns a Think(LOW) directive, paired with the
                // error text and isTerminal set.
                return DirectiveResult(
                    directive = Directive.Think(ThinkingLevel.LOW),
                    cleanedMessage = cleaned,
                    directResponse = "Invalid thinking level '${args[0]}'. Use: off, low, medium, high, xhigh",
                    isTerminal = true
                )
            }
        }

        return DirectiveResult(
            directive = Directive.Think(level),
            cleanedMessage = cleaned,
            directResponse = "Thinking level set to ${level.displayName}"
        )
    }

    private fun parseBoolDirective(
        args: List<String>,
        cleaned: String,
        factory: (Boolean) -> Directive
    ): DirectiveResult {
        // A missing argument means on, so "/verbose" alone enables the mode.
        val enabled = when (args.firstOrNull()?.lowercase()) {
            "on", "1", "true", "yes", "enable", "enabled" -> true
            "off", "0", "false", "no", "disable", "disabled" -> false
            null -> true // Default to on if no args
            else -> {
                // An unknown word such as "maybe" returns factory(false) with a terminal usage
                // reply.
                return DirectiveResult(
                    directive = factory(false),
                    cleanedMessage = cleaned,
                    directResponse = "Usage: [on|off]",
                    isTerminal = true
                )
            }
        }

        return DirectiveResult(
            directive = factory(enabled),
            cleanedMessage = cleaned,
            directResponse = "Mode ${if (enabled) "enabled" else "disabled"}"
        )
    }

    private fun parseSkill(args: List<String>, cleaned: String): DirectiveResult {
        // Both a name and an action are required. "/skill web" alone gets the usage reply.
        if (args.size < 2) {
            return DirectiveResult(
                directive = Directive.Skill("", Directive.SkillAction.LIST),
                cleanedMessage = cleaned,
                directResponse = "Usage: /skill <name> <enable|disable|list>",
                isTerminal = true
            )
        }

        // args[1] is the whole rest of the line. "/skill web enable now" therefore tests "enable
        // now", which matches nothing and is reported as an invalid action.
        val action = when (args[1].lowercase()) {
            "enable" -> Directive.SkillAction.ENABLE
            "disable" -> Directive.SkillAction.DISABLE
            "list" -> Directive.SkillAction.LIST
            else -> {
                return DirectiveResult(
                    directive = Directive.Skill("", Directive.SkillAction.LIST),
                    cleanedMessage = cleaned,
                    directResponse = "Invalid action '${args[1]}'. Use: enable, disable, list",
                    isTerminal = true
                )
            }
        }

        // Unlike the other successful results, this one sets cleanedMessage to empty. The reply
        // appends "d" to the action word as typed, so "enable" becomes "enabled".
        return DirectiveResult(
            directive = Directive.Skill(args[0], action),
            cleanedMessage = "",
            directResponse = "Skill '${args[0]}' ${args[1]}d"
        )
    }

    private fun parseAgent(args: List<String>, cleaned: String): DirectiveResult {
        if (args.isEmpty()) {
            return DirectiveResult(
                directive = Directive.Agent(""),
                cleanedMessage = cleaned,
                directResponse = "Usage: /agent <agent-id>",
                isTerminal = true
            )
        }

        // Only the first argument is used as the agent id. Any remaining text reaches the caller
        // through cleaned.
        return DirectiveResult(
            directive = Directive.Agent(args[0]),
            cleanedMessage = cleaned,
            directResponse = "Switching to agent '${args[0]}'"
        )
    }

    private fun parseHelp(): DirectiveResult {
        return DirectiveResult(
            directive = Directive.Help,
            cleanedMessage = "",
            directResponse = buildString {
                appendLine("Available Commands:")
                appendLine("/model <name>      - Switch LLM model")
                appendLine("/think <level>     - Set thinking level (off, low, medium, high, xhigh)")
                appendLine("/elevated [on|off] - Toggle elevated mode")
                appendLine("/verbose [on|off]  - Toggle verbose output")
                appendLine("/skill <name> <action> - Manage skills (enable/disable/list)")
                appendLine("/agent <id>        - Switch agent persona")
                appendLine("/reset             - Reset conversation context")
                appendLine("/status            - Show current configuration")
                appendLine("/compact           - Force context compaction")
                append("/help              - Show this help")
            },
            isTerminal = true
        )
    }

    private fun extractCleanMessage(message: String): String {
        val trimmed = message.trim()
        // Text without the prefix is returned untrimmed and unchanged.
        if (!trimmed.startsWith(config.prefix)) return message

        // Remove directive, keep any trailing message
        val afterPrefix = trimmed.removePrefix(config.prefix)
        val parts = afterPrefix.split(" ", limit = 3)

        // If there are more parts after the directive, those are the actual message
        return if (parts.size > 2) {
            parts[2]
        } else if (parts.size == 2 && parts[0].lowercase() in setOf("reset", "status", "compact", "help")) {
            parts[1] // Single arg directives like /reset something
        } else {
            ""
        }
    }
}
