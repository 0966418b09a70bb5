package com.garlalin.agent.android.status

/**
 * Shows what the agent is doing while the app is in the background.
 */
interface LiveStatusNotifier {
    fun submit(snapshot: LiveStatusSnapshot)
}

class NoOpLiveStatusNotifier : LiveStatusNotifier {
    override fun submit(snapshot: LiveStatusSnapshot) = Unit
}
