/*
 * Bundles an edit instruction, its input media and the model name to use.
 */
package com.garlalin.agent.android.tools

data class MediaEditRequest(
    val instruction: String,
    val items: List<MediaInput>,
    val model: String
)
