package com.garlalin.agent.android.tools

import java.time.ZoneId
import java.util.Locale

/**
 * Read-only device information handed to a scripted tool.
 */
data class ScriptedToolDeviceInfo(
    val platform: String = "android",
    val locale: String = Locale.getDefault().toLanguageTag(),
    val timezone: String = ZoneId.systemDefault().id,
    val appVersion: String = "unknown",
    val manufacturer: String = "unknown",
    val model: String = "unknown",
    val osVersion: String = "unknown",
    val systemName: String = "Android",
    val systemVersion: String = "unknown",
    /** Battery level; -1 when unknown. */
    val batteryLevel: Double = -1.0,
    val isCharging: Boolean = false,
    val networkType: String = "unknown",
    val screenWidth: Int = 0,
    val screenHeight: Int = 0,
    /** Text from the system clipboard, or null when not available. */
    val clipboardText: String? = null,
)
