/*
 * Holds a fixed, ordered catalog of conversation starters, each with English and Russian titles
 * and prompts, an icon name and a category, and filters it by category and free text. search
 * narrows the list to one category first, then matches the trimmed query against each template's
 * localized name, its category's display name and its prompt in the given locale. The extension
 * functions give a template its description and prompt text and give a category its name for a
 * Context, all resolved through locale-aware lookups on the types themselves.
 */
package com.garlalin.agent.android.ui

import android.content.Context
import java.util.Locale

/**
 * The conversation starter templates offered on an empty chat and in the template picker.
 */
object ConversationTemplateCatalog {
    /**
     * The list order is the order search returns, since filter keeps it; ids such as "email-draft"
     * are plain strings, and nothing here checks them for duplicates.
     */
    val templates: List<ConversationTemplate> = listOf(
        ConversationTemplate("email-draft", "Draft an email", "Написать письмо",
            "Help me write a clear, friendly email about: ", "Помоги написать понятное, дружелюбное письмо о: ",
            "envelope", ConversationTemplateCategory.PRODUCTIVITY),
        ConversationTemplate("daily-plan", "Plan my day", "Спланировать день",
            "Make a plan for my day with these tasks: ", "Составь план дня с такими задачами: ",
            "calendar", ConversationTemplateCategory.PRODUCTIVITY),
        ConversationTemplate("story", "Short story", "Короткий рассказ",
            "Write a short story about: ", "Напиши короткий рассказ о: ",
            "book", ConversationTemplateCategory.CREATIVE),
        ConversationTemplate("brainstorm", "Brainstorm ideas", "Мозговой штурм",
            "Give me ten ideas for: ", "Предложи десять идей для: ",
            "lightbulb", ConversationTemplateCategory.CREATIVE),
        ConversationTemplate("summarize", "Summarize a text", "Кратко пересказать",
            "Summarize the key points of this text: ", "Перескажи главное из этого текста: ",
            "doc.text.magnifyingglass", ConversationTemplateCategory.RESEARCH),
        ConversationTemplate("compare", "Compare options", "Сравнить варианты",
            "Compare these options and recommend one: ", "Сравни эти варианты и посоветуй один: ",
            "arrow.left.arrow.right", ConversationTemplateCategory.RESEARCH),
        ConversationTemplate("debug", "Find a bug", "Найти ошибку",
            "Find the bug in this code and explain the fix: ", "Найди ошибку в этом коде и объясни исправление: ",
            "ladybug", ConversationTemplateCategory.CODE),
        ConversationTemplate("explain-code", "Explain code", "Объяснить код",
            "Explain step by step what this code does: ", "Объясни по шагам, что делает этот код: ",
            "chevron.left.forwardslash.chevron.right", ConversationTemplateCategory.CODE),
        ConversationTemplate("translate", "Translate", "Перевести",
            "Translate into English: ", "Переведи на русский: ",
            "globe", ConversationTemplateCategory.COMMUNICATION),
        ConversationTemplate("proofread", "Proofread", "Проверить текст",
            "Fix the grammar and style of: ", "Исправь грамматику и стиль: ",
            "pencil.and.outline", ConversationTemplateCategory.COMMUNICATION),
        ConversationTemplate("quiz", "Quiz me", "Викторина",
            "Ask me five quiz questions about: ", "Задай мне пять вопросов викторины о: ",
            "questionmark.circle", ConversationTemplateCategory.FUN),
        ConversationTemplate("game", "Word game", "Игра в слова",
            "Let's play a word game. You start.", "Давай сыграем в слова. Ты начинаешь.",
            "gamecontroller", ConversationTemplateCategory.FUN),
    )

    /** Templates of the category whose name, category or prompt contains the query (any case). */
    fun search(category: ConversationTemplateCategory, query: String, locale: Locale): List<ConversationTemplate> {
        // Trimming makes a query of only spaces count as empty, so "  " returns every template in
        // the category rather than none.
        val needle = query.trim()
        // The category test comes first and always applies; e.g. category CODE with query "bug"
        // keeps the template whose name reads "Find a bug", but never keeps a FUN template, even
        // one whose text matches.
        return templates.filter { template ->
            template.category == category && (needle.isEmpty() ||
                template.localizedName(locale).contains(needle, ignoreCase = true) ||
                template.localizedDescription(locale).contains(needle, ignoreCase = true) ||
                template.template(locale).contains(needle, ignoreCase = true))
        }
    }
}

/** The template's category name, which stands as its one-line description. */
fun ConversationTemplate.localizedDescription(locale: Locale = Locale.getDefault()): String =
    category.localizedDisplayName(locale)

/** The prompt text the template puts into the composer. */
fun ConversationTemplate.template(locale: Locale = Locale.getDefault()): String = localizedPrompt(locale)

/**
 * Uses the first locale of the Context's current configuration, so the name follows a changed
 * configuration locale; Locale.getDefault() is only a fallback when that entry is null.
 */
fun ConversationTemplateCategory.localizedName(context: Context): String =
    localizedDisplayName(context.resources.configuration.locales[0] ?: Locale.getDefault())
