/*
 * Immutable model entry; equality covers all seven fields, including isSelected, so a change in
 * selection gives an unequal copy.
 */
package com.garlalin.agent.android.ui.chat

data class ModelPickerItem(
    val id: String,
    val displayName: String,
    val providerName: String,
    val contextWindow: Int,
    val supportsVision: Boolean,
    val supportsTools: Boolean,
    val isSelected: Boolean,
)
