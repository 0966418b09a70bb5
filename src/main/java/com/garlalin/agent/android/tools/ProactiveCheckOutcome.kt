package com.garlalin.agent.android.tools

/**
 * What one proactive check found: an alert for a conversation (the tool's own unless the script
 * names another), nothing to report, or an error.
 */
sealed class ProactiveCheckOutcome {
    /**
     * A null conversationId means the proactive tool's own conversation.
     */
    data class Alert(val alert: String, val conversationId: String? = null) : ProactiveCheckOutcome()

    /**
     * The check found nothing to report.
     */
    data object Silent : ProactiveCheckOutcome()

    data class Error(val message: String) : ProactiveCheckOutcome()
}
