/*
 * Sets up the app's dark Material 3 theme and shares gradient brushes through LocalAgentGradients.
 * AgentTheme supplies the brushes first and then calls MaterialTheme, so composables inside can
 * read both. agentCard draws a rounded card background with a hairline border from the same
 * tokens.
 */
package com.garlalin.agent.android.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * The only scheme AgentTheme passes, so every themed screen is dark with no light or dynamic
 * variant.
 */
private val AppColors = darkColorScheme(
    primary = AgentTokens.accentStart,
    secondary = AgentTokens.accentEnd,
    tertiary = AgentTokens.neonAccent,
    background = Color.Black,
    surface = AgentTokens.surfaceElevated,
    surfaceVariant = AgentTokens.surfaceCard,
    surfaceContainerHigh = AgentTokens.surfaceCard,
    onBackground = Color.White,
    onSurface = Color.White,
    onSurfaceVariant = Color(0xFF8E8E93),
    outline = AgentTokens.borderSubtle,
    outlineVariant = Color(0xFF38383A),
    inverseSurface = Color(0xFFE5E5EA),
    inverseOnSurface = Color.Black,
    error = Color(0xFFFF3B30),
    errorContainer = Color(0xFF3A1515),
)

/**
 * The fallback when no AgentTheme is above the reader. Because it is static, a new provided value
 * recomposes the whole subtree rather than only its readers.
 */
val LocalAgentGradients = staticCompositionLocalOf {
    AgentGradients(
        accent = Brush.linearGradient(listOf(AgentTokens.accentStart, AgentTokens.accentEnd)),
        button = Brush.linearGradient(listOf(AgentTokens.accentButtonStart, AgentTokens.accentButtonEnd)),
    )
}

@Composable
fun AgentTheme(content: @Composable () -> Unit) {
    // Built anew on each recomposition, with the same colors as the default above.
    val gradients = AgentGradients(
        accent = Brush.linearGradient(listOf(AgentTokens.accentStart, AgentTokens.accentEnd)),
        button = Brush.linearGradient(listOf(AgentTokens.accentButtonStart, AgentTokens.accentButtonEnd)),
    )

    CompositionLocalProvider(LocalAgentGradients provides gradients) {
        // Typography is read from the enclosing MaterialTheme, so the existing text styles pass
        // through unchanged.
        MaterialTheme(
            colorScheme = AppColors,
            typography = MaterialTheme.typography,
            content = content
        )
    }
}

/** Card surface with a hairline border, both clipped to the card corner radius. */
fun Modifier.agentCard(): Modifier = this
    .background(AgentTokens.surfaceCard, RoundedCornerShape(AgentTokens.radiusCard))
    .border(Dp.Hairline, AgentTokens.borderSubtle, RoundedCornerShape(AgentTokens.radiusCard))
