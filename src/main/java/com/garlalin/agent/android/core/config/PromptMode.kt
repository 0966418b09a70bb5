/*
 * Three prompt modes, declared as plain constants with no attached data.
 */
package com.garlalin.agent.android.core.config

enum class PromptMode {
    FULL,
    MINIMAL,
    NONE,
}
