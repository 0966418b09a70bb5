/*
 * Holds named corner-radius sizes in dp, ranging from 4 to 20; card and lg are both 16.
 */
package com.garlalin.agent.android.ui

import androidx.compose.ui.unit.dp

// ── Corner Radius ──

object Radius {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val bubble = 18.dp
    val card = 16.dp
}
