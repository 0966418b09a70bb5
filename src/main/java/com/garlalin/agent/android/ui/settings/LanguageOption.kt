/*
 * Holds one selectable language: its code plus native and English display names.
 */
package com.garlalin.agent.android.ui.settings

data class LanguageOption(
    val code: String,
    val nativeName: String,
    val englishName: String
)
