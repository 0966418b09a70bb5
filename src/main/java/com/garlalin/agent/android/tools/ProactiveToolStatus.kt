/*
 * The three states a proactive tool can report: running, stopped or errored.
 */
package com.garlalin.agent.android.tools

enum class ProactiveToolStatus {
    RUNNING,
    STOPPED,
    ERRORED,
}
