/*
 * Returns a ConversationSettingsSnapshot for the given provider, which may be null.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.config.ProviderConfig

interface ConversationSettingsController {
    fun snapshot(activeProvider: ProviderConfig?): ConversationSettingsSnapshot
}
