/*
 * Exposes focus-mode state, which changes only through a function that maps the current snapshot
 * to its replacement.
 */
package com.garlalin.agent.android.state

interface FocusModeStore {
    fun snapshot(): FocusModeSnapshot

    fun update(transform: (FocusModeSnapshot) -> FocusModeSnapshot): FocusModeSnapshot
}
