/*
 * Pairs a question with the media items it is asked about.
 */
package com.garlalin.agent.android.tools

data class MediaAnalyzeRequest(
    val question: String,
    val items: List<MediaInput>
)
