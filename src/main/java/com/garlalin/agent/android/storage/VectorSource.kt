/*
 * Tags where a stored chunk came from; serialized by constant name.
 */
package com.garlalin.agent.android.storage

import kotlinx.serialization.Serializable

@Serializable
enum class VectorSource {
    MEMORY,
    CONVERSATION,
    DOCUMENT,
    SKILL
}
