/*
 * Holds one conversation starter in English and Russian, with its icon and category.
 */
package com.garlalin.agent.android.ui

import java.util.Locale

/**
 * Pre-built conversation starter template.
 */
data class ConversationTemplate(
    val id: String,
    val nameEn: String,
    val nameRu: String,
    val promptEn: String,
    val promptRu: String,
    val icon: String,
    val category: ConversationTemplateCategory,
) {
    /**
     * Uses the default locale unless one is passed; every language other than Russian gets the
     * English name and prompt.
     */
    fun localizedName(locale: Locale = Locale.getDefault()): String =
        if (locale.isRussian()) nameRu else nameEn

    fun localizedPrompt(locale: Locale = Locale.getDefault()): String =
        if (locale.isRussian()) promptRu else promptEn
}
