package com.garlalin.agent.android.state

/**
 * Wake word settings. Sensitivity and cooldown follow the settings sliders (0.1..1.0 and
 * 0.5..10 seconds); normalized() brings any stored value back into those ranges.
 */
data class WakeWordConfig(
    val isEnabled: Boolean = false,
    val wakePhrase: String = DEFAULT_PHRASE,
    val sensitivity: Double = 0.5,
    val cooldownSeconds: Double = 2.0,
    val energyThreshold: Double = 0.01,
) {
    fun normalized(): WakeWordConfig = copy(
        sensitivity = sensitivity.coerceIn(0.1, 1.0),
        cooldownSeconds = cooldownSeconds.coerceIn(0.5, 10.0),
        energyThreshold = energyThreshold.coerceAtLeast(0.0),
    )

    companion object {
        const val DEFAULT_PHRASE = "Hey Agent"

        val suggestedPhrases: List<String> = listOf(DEFAULT_PHRASE, "OK Agent", "Hello Agent")
    }
}
