/*
 * A server voice identified by id and name, with an optional type.
 */
package com.garlalin.agent.android.tools

data class ServerVoice(
    val id: String,
    val name: String,
    val type: String? = null,
)
