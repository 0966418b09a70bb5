package com.garlalin.agent.android.runtime

/**
 * Result returned by a hook handler.
 */
sealed class HookResult {
    /** Allow the flow to proceed unchanged. */
    data object Proceed : HookResult()

    /** Abort the flow with the given reason. The trigger() will return null. */
    data class Cancel(val reason: String) : HookResult()

    /** Modify the context (e.g. overwrite systemPrompt, messages…) and let flow continue. */
    data class Modify(val context: HookContext) : HookResult()

    /** Replace the AI's response entirely; flow short-circuits after storing the provided text. */
    data class Replace(val response: String) : HookResult()
}
