package com.garlalin.agent.android.background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SyncReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // AlarmManager target for sync scheduling; no work is done on receipt.
    }
}
