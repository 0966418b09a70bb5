/*
 * Turns a HapticCommand into a VibrationEffect and plays it on the device vibrator, returning true
 * once vibrate returns without throwing. perform chooses a builder by action: per style, per
 * notification type, or a custom pulse. An unknown action, style or type, a missing vibrator, or
 * an exception from vibrate all give false.
 */
package com.garlalin.agent.android.tools

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.roundToInt

class AndroidHapticsService(
    context: Context,
) : HapticsService {
    /**
     * API 31 and later reach the vibrator through VibratorManager, while older releases use the
     * deprecated service. Either path can yield null, which perform treats as unsupported.
     */
    private val vibrator: Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    override fun perform(command: HapticCommand): Boolean {
        val targetVibrator = vibrator
        if (targetVibrator == null || !targetVibrator.hasVibrator()) {
            return false
        }

        val effect =
            when (command.action) {
                "impact" -> impactEffect(command.style.orEmpty())
                "selection" -> VibrationEffect.createOneShot(18L, 80)
                "notification" -> notificationEffect(command.type.orEmpty())
                "custom_pattern" ->
                    customEffect(
                        intensity = command.intensity ?: 1.0,
                        durationSeconds = command.durationSeconds ?: 0.5,
                    )
                else -> null
            } ?: return false

        return runCatching {
            targetVibrator.vibrate(effect)
            true
        }.getOrDefault(false)
    }

    /**
     * A blank or missing style falls back to "medium", and any other unknown style returns null.
     */
    private fun impactEffect(style: String): VibrationEffect? =
        when (style.ifBlank { "medium" }) {
            "light" -> VibrationEffect.createOneShot(14L, 70)
            "medium" -> VibrationEffect.createOneShot(20L, 140)
            "heavy" -> VibrationEffect.createOneShot(28L, 220)
            "soft" -> VibrationEffect.createOneShot(24L, 110)
            "rigid" -> VibrationEffect.createOneShot(18L, 255)
            else -> null
        }

    private fun notificationEffect(type: String): VibrationEffect? =
        when (type.ifBlank { "success" }) {
            "success" -> VibrationEffect.createWaveform(longArrayOf(0, 24, 40, 24), intArrayOf(0, 160, 0, 200), -1)
            "warning" -> VibrationEffect.createWaveform(longArrayOf(0, 36, 50, 36, 50, 36), intArrayOf(0, 180, 0, 180, 0, 180), -1)
            "error" -> VibrationEffect.createWaveform(longArrayOf(0, 50, 40, 50), intArrayOf(0, 255, 0, 255), -1)
            else -> null
        }

    private fun customEffect(
        intensity: Double,
        durationSeconds: Double,
    ): VibrationEffect {
        val normalizedIntensity = intensity.coerceIn(0.0, 1.0)
        // Duration is clamped to 0.01–5 s before conversion, so 0.5 s gives 500 ms and 10 s gives
        // 5000 ms.
        val durationMs = (durationSeconds.coerceIn(0.01, 5.0) * 1000.0).roundToInt().toLong()
        // The floor of 1 keeps zero intensity faintly audible; intensity 0.5 gives 255 × 0.5 =
        // 127.5, which rounds to 128.
        val amplitude = (255.0 * normalizedIntensity).roundToInt().coerceIn(1, 255)

        // The leading 0 ms zero-amplitude step lets the pulse start at once, followed by one step
        // of durationMs at the computed amplitude.
        return VibrationEffect.createWaveform(
            longArrayOf(0, durationMs),
            intArrayOf(0, amplitude),
            -1,
        )
    }
}
