/*
 * Draws a row of rounded bars whose heights follow a sine wave that scrolls over time, scaled by
 * amplitude. An infinite transition moves phase from 0 to 2π every 2000 ms, and each frame the
 * Canvas redraws all barCount bars. Higher amplitude gives taller and more opaque bars.
 */
package com.garlalin.agent.android.ui.voice

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.garlalin.agent.android.ui.theme.AgentTokens
import kotlin.math.sin

/**
 * 波形动画视图。
 *
 * 使用 Canvas 绘制简化的正弦波形，
 * amplitude 控制波形振幅（0→1）。
 */
@Composable
fun WaveformView(
    amplitude: Float,  // 0..1
    modifier: Modifier = Modifier,
    barCount: Int = 30,
) {
    val infiniteTransition = rememberInfiniteTransition(label = "wave")
    // Restarting at 0 after reaching 2π causes no visible jump, since sine repeats every 2π.
    val phase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * Math.PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "wave-phase",
    )

    Canvas(modifier = modifier.fillMaxSize()) {
        val width = size.width
        val height = size.height
        // Bars take half the width and gaps the other half. For width 300 and 30 bars, barWidth
        // and gap are both 5, so bar i starts at i*10+2.5.
        val barWidth = width / (barCount * 2f)
        val gap = barWidth

        for (i in 0 until barCount) {
            val x = i * (barWidth + gap) + gap / 2f
            val norm = i.toFloat() / barCount
            // norm*4 spans 0 to just under 4 radians across the row. Negative sine is clamped to
            // 0, so part of the row sits at minimum height.
            val wave = sin(norm * 4f + phase).coerceIn(0f, 1f)
            // 0.8 caps bars at 80% of height, for example wave 1, amplitude 0.5 and height 100
            // give 40. The 4-pixel floor keeps flat bars visible.
            val barHeight = (wave * amplitude * height * 0.8f).coerceAtLeast(4f)
            val top = height / 2f - barHeight / 2f

            // Alpha runs from 0.3 at zero amplitude to 1.0 at full. A corner radius of half the
            // width gives rounded ends.
            drawRoundRect(
                color = AgentTokens.accentStart.copy(alpha = 0.3f + amplitude * 0.7f),
                topLeft = Offset(x, top),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}
