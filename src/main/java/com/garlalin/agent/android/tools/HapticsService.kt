package com.garlalin.agent.android.tools

/**
 * Plays haptic effects; perform returns false when nothing was played.
 */
interface HapticsService {
    /**
     * The action arrives as the caller gave it. Style, type, intensity and duration may each be
     * null.
     */
    fun perform(command: HapticCommand): Boolean
}
