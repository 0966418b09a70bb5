/*
 * Three tool profile levels, serialized by kotlinx.serialization under their constant names.
 */
package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

@Serializable
enum class ToolProfile { FULL, MINIMAL, NONE }
