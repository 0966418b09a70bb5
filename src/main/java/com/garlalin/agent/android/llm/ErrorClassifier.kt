/*
 * Maps LLM provider failures to a FailoverReason, then derives retry decisions and user-facing
 * text from that reason. classifyMessage works in a fixed order: HTTP status shortcuts, then an
 * HTML/Cloudflare check, then the regex lists in a set priority order, then plain network
 * keywords, and finally UNKNOWN. classify sends a Throwable's text through the same pipeline with
 * no status code. isContextOverflow, isRetryable and formatUserMessage all work from the resulting
 * reason. The pattern lists are read-only vals, so the object keeps no changing state.
 */
package com.garlalin.agent.android.llm

// 错误分类流水线：HTTP 状态码 → CDN 页面检测 → 关键词匹配

object ErrorClassifier {

    // --- FailoverReason ---

    enum class FailoverReason {
        RATE_LIMITED,
        OVERLOADED,
        CONTEXT_OVERFLOW,
        AUTH_FAILURE,
        SERVER_ERROR,
        NETWORK_ERROR,
        STREAM_ERROR,
        CONTENT_FILTERED,
        MODEL_NOT_FOUND,
        COMPACTION_FAILURE,
        THINKING_ERROR,
        CLOUDFLARE_BLOCK,
        UNKNOWN
    }

    data class APIErrorInfo(
        val type: String? = null,
        val message: String,
        val statusCode: Int,
        val retryAfterSeconds: Long? = null,
        val isHTML: Boolean = false
    )

    // --- Regex pattern lists ---

    private val contextOverflowPatterns = listOf(
        Regex("(?i)context.{0,20}(?:length|window|limit|exceed|overflow)"),
        Regex("(?i)token.{0,20}(?:limit|exceed|maximum|too many)"),
        Regex("(?i)(?:prompt|input|request).{0,20}(?:too long|too large|exceeds)"),
        Regex("(?i)maximum.{0,20}(?:context|tokens|length)"),
        Regex("(?i)reduce.{0,20}(?:prompt|input|context|length)")
    )

    // Checked after contextOverflowPatterns, so "token limit exceeded" is caught there first,
    // while "rate limit reached" / "too many requests" match rate-limit.
    private val rateLimitPatterns = listOf(
        Regex("(?i)rate.{0,10}limit"),
        Regex("(?i)too many requests"),
        Regex("(?i)quota.{0,10}(?:exceed|limit|deplet)"),
        Regex("(?i)throttl")
    )

    /**
     * Bare "capacity" matches anywhere in the text, so any message that mentions capacity and was
     * missed by the earlier lists becomes OVERLOADED.
     */
    private val overloadedPatterns = listOf(
        Regex("(?i)overloaded"),
        Regex("(?i)capacity"),
        Regex("(?i)temporarily unavailable"),
        Regex("(?i)service.{0,10}unavailable")
    )

    private val authPatterns = listOf(
        Regex("(?i)(?:invalid|incorrect|expired).{0,10}(?:api|key|token|auth)"),
        Regex("(?i)(?:unauthorized|forbidden|authentication)"),
        Regex("(?i)permission.{0,10}denied")
    )

    /**
     * The third pattern has no surrounding context, so any message containing harmful,
     * inappropriate or unsafe is treated as filtered once the earlier lists miss it.
     */
    private val contentFilterPatterns = listOf(
        Regex("(?i)content.{0,10}(?:filter|policy|moderat|flag)"),
        Regex("(?i)safety.{0,10}(?:filter|system)"),
        Regex("(?i)(?:harmful|inappropriate|unsafe)")
    )

    /**
     * Used twice: as the gate for the 404 shortcut and again in the keyword stage, so a 404 that
     * fails here can still resolve to a different reason.
     */
    private val modelNotFoundPatterns = listOf(
        Regex("(?i)model.{0,10}(?:not found|does not exist|unavailable|invalid)"),
        Regex("(?i)(?:unknown|invalid).{0,10}model")
    )

    private val thinkingErrorPatterns = listOf(
        Regex("(?i)thinking.{0,10}(?:budget|error|fail)"),
        Regex("(?i)(?:budget|token).{0,10}thinking")
    )

    // --- Classification pipeline ---

    // HTTP status first, then keyword match.
    // HTTP status boundaries:
    //   401/403 → auth
    //   404 → model_not_found (only if the message matches; otherwise keyword matching continues)
    //   413 → context_overflow
    //   429 → rate_limit
    //   529 → overloaded
    //   other 500-599 → server_error
    fun classifyMessage(message: String, statusCode: Int = 0): FailoverReason {
        // 1. HTTP status shortcuts
        when (statusCode) {
            // Status 0, which is what classify passes, matches no branch here and goes straight to
            // the text checks.
            401, 403 -> return FailoverReason.AUTH_FAILURE
            429 -> return FailoverReason.RATE_LIMITED
            // 529 is listed before the 500..599 range, and `when` takes the first matching branch,
            // so 529 yields OVERLOADED while 503 yields SERVER_ERROR.
            529 -> return FailoverReason.OVERLOADED
            413 -> return FailoverReason.CONTEXT_OVERFLOW
            // A 404 returns here only when the text names a missing model. A 404 with just "Not
            // Found" falls through and, with no other keyword, ends as UNKNOWN.
            404 -> {
                if (modelNotFoundPatterns.any { it.containsMatchIn(message) }) {
                    return FailoverReason.MODEL_NOT_FOUND
                }
            }
            in 500..599 -> return FailoverReason.SERVER_ERROR
        }

        // 2. CDN challenge check — message contains an HTML page or Cloudflare marker
        if (message.contains("<!DOCTYPE") || message.contains("<html") || message.contains("cloudflare")) {
            // These substring checks are case-sensitive, unlike the (?i) regexes below. They run
            // before keyword matching, so an HTML error page that mentions "rate limit" still
            // becomes CLOUDFLARE_BLOCK.
            return FailoverReason.CLOUDFLARE_BLOCK
        }

        // 3. Ordered keyword pattern matching on the raw message
        if (contextOverflowPatterns.any { it.containsMatchIn(message) }) {
            return FailoverReason.CONTEXT_OVERFLOW
        }
        if (rateLimitPatterns.any { it.containsMatchIn(message) }) {
            return FailoverReason.RATE_LIMITED
        }
        // Overloaded is tested before auth, so "service unavailable: unauthorized" resolves to
        // OVERLOADED.
        if (overloadedPatterns.any { it.containsMatchIn(message) }) {
            return FailoverReason.OVERLOADED
        }
        if (authPatterns.any { it.containsMatchIn(message) }) {
            return FailoverReason.AUTH_FAILURE
        }
        if (contentFilterPatterns.any { it.containsMatchIn(message) }) {
            return FailoverReason.CONTENT_FILTERED
        }
        if (modelNotFoundPatterns.any { it.containsMatchIn(message) }) {
            return FailoverReason.MODEL_NOT_FOUND
        }
        if (thinkingErrorPatterns.any { it.containsMatchIn(message) }) {
            return FailoverReason.THINKING_ERROR
        }

        // 4. Network error patterns
        if (message.contains("timeout", ignoreCase = true) ||
            message.contains("connection", ignoreCase = true) ||
            message.contains("DNS", ignoreCase = true) ||
            message.contains("unreachable", ignoreCase = true)
        ) {
            // Reached only when no regex matched. The checks are case-insensitive substrings, so
            // "Connection reset" or "read timeout" land here.
            return FailoverReason.NETWORK_ERROR
        }

        return FailoverReason.UNKNOWN
    }

    fun classify(error: Throwable): FailoverReason {
        // A Throwable's toString with a null message gives its class name, so the class name can
        // hit the keywords. For example, a message-less java.net.SocketTimeoutException contains
        // "Timeout" and becomes NETWORK_ERROR.
        val message = error.message ?: error.toString()
        // statusCode 不可直接从 Throwable 获取，传 0 让流水线通过文本模式匹配
        return classifyMessage(message, statusCode = 0)
    }

    // --- Context overflow check ---

    fun isContextOverflow(error: Throwable): Boolean {
        // Relies on text only, so a context-length error whose message lacks overflow phrasing
        // returns false even if the provider answered 413.
        return classify(error) == FailoverReason.CONTEXT_OVERFLOW
    }

    // --- isRetryable ---

    fun isRetryable(reason: FailoverReason): Boolean {
        // Transient conditions return true. Reasons tied to the request content, credentials or
        // model choice return false, as do UNKNOWN and every other unlisted reason through else.
        return when (reason) {
            FailoverReason.RATE_LIMITED,
            FailoverReason.OVERLOADED,
            FailoverReason.SERVER_ERROR,
            FailoverReason.NETWORK_ERROR,
            FailoverReason.STREAM_ERROR,
            FailoverReason.CLOUDFLARE_BLOCK -> true
            else -> false
        }
    }

    // --- User-facing error messages ---

    fun formatUserMessage(reason: FailoverReason, detail: String? = null): String {
        // The else branch gives the generic text for UNKNOWN, STREAM_ERROR and COMPACTION_FAILURE.
        val base = when (reason) {
            FailoverReason.RATE_LIMITED -> "Rate limited. Please wait a moment and try again."
            FailoverReason.OVERLOADED -> "The AI service is currently overloaded. Trying again shortly."
            FailoverReason.SERVER_ERROR -> "Server error. Please try again."
            FailoverReason.NETWORK_ERROR -> "Network error. Please check your connection."
            FailoverReason.CLOUDFLARE_BLOCK -> "Request blocked by Cloudflare. Try again in a moment."
            FailoverReason.CONTEXT_OVERFLOW -> "The conversation is too long. Try starting a new chat."
            FailoverReason.AUTH_FAILURE -> "Authentication failed. Please check your API key in Settings."
            FailoverReason.CONTENT_FILTERED -> "Content was filtered by the AI safety system."
            FailoverReason.MODEL_NOT_FOUND -> "The selected model is not available. Try switching models."
            FailoverReason.THINKING_ERROR -> "Extended thinking configuration error."
            else -> "An error occurred. Please try again."
        }
        // For example, RATE_LIMITED with detail "429" gives "Rate limited. Please wait a moment
        // and try again. (429)".
        return if (detail != null) "$base ($detail)" else base
    }
}
