/*
 * Shows an assistant reply that is still arriving as a start-aligned chat bubble. StreamingText
 * picks its content only by whether text is empty: before any characters a typing indicator fills
 * the bubble, and after that the text is followed by StreamingCursor. The cursor blinks on its own
 * infinite transition, separate from text updates, so a new text value changes only the string
 * beside it.
 */
package com.garlalin.agent.android.ui.chat

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garlalin.agent.android.ui.Radius
import com.garlalin.agent.android.ui.Theme
import com.garlalin.agent.android.ui.TypingIndicator
import com.garlalin.agent.android.ui.theme.AgentTokens

/**
 * RoundedCornerShape takes corners as topStart, topEnd, bottomEnd, bottomStart, so only the
 * bottom-start corner, next to the screen edge, is the tighter 6.dp. The same shape is passed to
 * background and border so their outlines match.
 */
private val assistantBubbleShape =
    RoundedCornerShape(Radius.bubble, Radius.bubble, Radius.bubble, 6.dp)

@Composable
fun StreamingText(
    text: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The bubble is capped at 300.dp wide, so long text wraps inside it rather than stretching
        // across the row.
        Box(
            modifier =
                Modifier
                    .widthIn(max = 300.dp)
                    .background(AgentTokens.surfaceBubbleAssistant, assistantBubbleShape)
                    .border(0.5.dp, Theme.borderSubtle, assistantBubbleShape)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The empty string is the only case that shows the indicator; even one character
            // switches to text plus cursor.
            if (text.isEmpty()) {
                TypingIndicator(modifier = Modifier.padding(vertical = 4.dp))
            } else {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // With Alignment.Bottom, the cursor sits on the last line of wrapped text, not
                    // the first.
                    StreamingCursor()
                }
            }
        }
        // With fill = false the spacer takes only the space left over, while its 60.dp minimum
        // keeps a gap on the end side of the bubble.
        Spacer(Modifier.weight(1f, fill = false).widthIn(min = 60.dp))
    }
}

@Composable
private fun StreamingCursor() {
    val transition = rememberInfiniteTransition(label = "cursor")
    // Alpha fades from 1 to 0 over 500 ms, then RepeatMode.Reverse brings it back, giving one
    // blink per second.
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 500),
                repeatMode = RepeatMode.Reverse,
            ),
        label = "cursor-blink",
    )
    // Uses the same bodyMedium style as the reply, so the bar matches the line height of the text.
    Text(
        text = "|",
        modifier = Modifier.alpha(alpha),
        color = Color(0xFF2563EB),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Light,
    )
}
