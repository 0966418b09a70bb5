/*
 * Serializable run states; the registry treats COMPLETED and FAILED as finished.
 */
package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

@Serializable
enum class SubagentStatus { RUNNING, COMPLETED, FAILED, TIMEOUT }
