/*
 * Appends link context to the system prompt when the message text contains URLs, and otherwise
 * returns Proceed.
 */
package com.garlalin.agent.android.runtime

internal class LinkContextHook {
    suspend operator fun invoke(context: HookContext): HookResult {
        val messageText = context.metadata["messageText"] as String? ?: return HookResult.Proceed
        val detectedUrls = LinkUnderstanding.detectURLs(messageText)
        if (detectedUrls.isEmpty()) {
            return HookResult.Proceed
        }

        val linkContext = LinkUnderstanding.processLinks(messageText) ?: return HookResult.Proceed
        val modified = context.copy()
        // A null prompt becomes empty, so the result then starts with two newlines.
        modified.systemPrompt = "${modified.systemPrompt.orEmpty()}\n\n$linkContext"
        return HookResult.Modify(modified)
    }
}
