/*
 * Models Markdown content as a closed set of block kinds, so a `when` over them can be exhaustive.
 */
package com.garlalin.agent.android.ui

sealed interface A2UiMarkdownBlock {
    data class Heading(val level: Int, val text: String) : A2UiMarkdownBlock
    data class Paragraph(val text: String) : A2UiMarkdownBlock
    data class Code(val language: String?, val code: String) : A2UiMarkdownBlock
    data class Quote(val text: String) : A2UiMarkdownBlock
    data class ListItem(val marker: String, val text: String) : A2UiMarkdownBlock
    /**
     * Carries no data, so one shared object stands for every divider.
     */
    data object Divider : A2UiMarkdownBlock
}
