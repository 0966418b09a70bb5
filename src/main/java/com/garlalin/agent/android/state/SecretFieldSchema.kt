package com.garlalin.agent.android.state

/**
 * Tool-declared secret field metadata.
 */
data class SecretFieldSchema(
    val key: String,
    val label: String,
    val fieldType: SecretFieldType = SecretFieldType.TOKEN,
    val isRequired: Boolean = true,
    val placeholder: String? = null,
)
