/*
 * Lists the two surfaces, CANVAS and PANEL, that a render request can target.
 */
package com.garlalin.agent.android.ui

enum class RenderSurfaceMode {
    CANVAS,
    PANEL,
}
