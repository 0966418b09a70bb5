package com.garlalin.agent.android.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Theme constants for Android Compose: surface, border and accent colors,
 * the accent gradient, and tool category colors.
 */
object Theme {

    // MARK: - Backgrounds

    val surfaceElevated = Color(0xFF1C1C1E)

    // MARK: - Borders

    val borderSubtle = Color(0x24FFFFFF)

    // MARK: - Accent / Brand

    val neonAccent = Color(0xFF06B6D4)
    /**
     * Runs from blue to the same cyan as neonAccent.
     */
    val accentGradient = Brush.linearGradient(
        colors = listOf(Color(0xFF2563EB), Color(0xFF06B6D4))
    )

    // MARK: - Tool category colors

    val toolWeb = Color(0xFF3B82F6)
    /**
     * toolAI reuses neonAccent's value, so the two stay visually identical only while both match.
     */
    val toolComms = Color(0xFF22C55E)
    val toolPIM = Color(0xFFF97316)
    val toolFiles = Color(0xFFA855F7)
    val toolMedia = Color(0xFFEC4899)
    val toolAI = Color(0xFF06B6D4)
    val toolSystem = Color(0xFF6B7280)
    val toolAgent = Color(0xFFEAB308)
}
