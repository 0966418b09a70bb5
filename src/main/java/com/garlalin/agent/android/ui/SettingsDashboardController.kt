/*
 * Defines how the settings dashboard is built and changed. snapshot combines app settings, billing
 * state and a conversation count into one dashboard snapshot. setSkillEnabled and setToolEnabled
 * each switch one item on or off by name and return a Boolean.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.billing.BillingUiState
import com.garlalin.agent.android.state.AppSettingsSnapshot

interface SettingsDashboardController {
    fun snapshot(
        settings: AppSettingsSnapshot,
        billing: BillingUiState,
        conversationCount: Int,
    ): SettingsDashboardSnapshot

    fun setSkillEnabled(
        name: String,
        enabled: Boolean,
    ): Boolean

    fun setToolEnabled(
        name: String,
        enabled: Boolean,
    ): Boolean
}
