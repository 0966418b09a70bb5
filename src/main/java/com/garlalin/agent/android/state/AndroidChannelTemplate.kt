/*
 * Describes a channel type's default name, description and secret input fields.
 */
package com.garlalin.agent.android.state

data class AndroidChannelTemplate(
    val type: AndroidChannelType,
    val defaultName: String,
    val description: String,
    val fields: List<SecretFieldSchema>,
)
