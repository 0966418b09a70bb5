/*
 * Haptics service that performs nothing and reports false for every command.
 */
package com.garlalin.agent.android.tools

class NoOpHapticsService : HapticsService {
    override fun perform(command: HapticCommand): Boolean = false
}
