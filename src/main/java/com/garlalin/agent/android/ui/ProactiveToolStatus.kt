/*
 * Lists the three states a proactive tool can report.
 */
package com.garlalin.agent.android.ui

enum class ProactiveToolStatus {
    /**
     * Stopped is the default status in ProactiveToolInfo.
     */
    Running, Stopped, Errored
}
