package com.garlalin.agent.android.runtime

/**
 * EvolutionCycleStatus - Status of the evolution cycle
 */
enum class EvolutionCycleStatus {
    /**
     * Constants follow the cycle's stage order; reordering changes their ordinal values.
     */
    IDLE,
    COLLECTING,
    ANALYZING,
    APPLYING,
    COMPLETED,
    FAILED
}
