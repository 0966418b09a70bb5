/*
 * One text-to-speech voice; quality defaults to 0 and requiresNetwork to false.
 */
package com.garlalin.agent.android.tools

data class DeviceTtsVoice(
    val id: String,
    val name: String,
    val language: String,
    val quality: Int = 0,
    val requiresNetwork: Boolean = false,
)
