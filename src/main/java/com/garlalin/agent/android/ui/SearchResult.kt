/*
 * Points one search match at its conversation and message ids, with its text, role and timestamp
 * label as strings.
 */
package com.garlalin.agent.android.ui

data class SearchResult(
    val conversationId: String,
    val conversationTitle: String,
    val messageId: String,
    val matchText: String,
    val role: String,
    val timestampLabel: String,
)
