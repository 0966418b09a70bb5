/*
 * Serializable credential record for one provider, with a random generated id, optional key and
 * base URL, and an active flag.
 */
package com.garlalin.agent.android.llm

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class AuthProfile(
    val id: String = UUID.randomUUID().toString(),
    val providerId: String,
    val label: String,
    val apiKey: String? = null,
    val baseUrl: String? = null,
    val isActive: Boolean = false,
    val createdAtMs: Long = System.currentTimeMillis(),
)
