/*
 * Lists the template categories, each with a lowercase id and a display name in Russian or
 * English.
 */
package com.garlalin.agent.android.ui

import java.util.Locale

/**
 * Category of a conversation starter template.
 */
enum class ConversationTemplateCategory(val id: String) {
    PRODUCTIVITY("productivity"),
    CREATIVE("creative"),
    RESEARCH("research"),
    CODE("code"),
    COMMUNICATION("communication"),
    FUN("fun");

    /**
     * The `when` covers every constant, so a new category will not compile until it gets names
     * here; non-Russian locales get English.
     */
    fun localizedDisplayName(locale: Locale = Locale.getDefault()): String = when (this) {
        PRODUCTIVITY -> if (locale.isRussian()) "Продуктивность" else "Productivity"
        CREATIVE -> if (locale.isRussian()) "Творчество" else "Creative"
        RESEARCH -> if (locale.isRussian()) "Исследование" else "Research"
        CODE -> if (locale.isRussian()) "Код" else "Code"
        COMMUNICATION -> if (locale.isRussian()) "Общение" else "Communication"
        FUN -> if (locale.isRussian()) "Развлечения" else "Fun"
    }
}
