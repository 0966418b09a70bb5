package com.garlalin.agent.android.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * onReceive runs on the main thread, so any work added here must stay short.
 */
class HeartbeatReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // AlarmManager target for heartbeat scheduling; no work is done on receipt.
    }
}
