/*
 * Stores secret key-value maps per tool name; hasSecrets just checks getSecrets for a non-empty
 * map, so implementers supply only get, save and delete.
 */
package com.garlalin.agent.android.state

interface ToolSecretStore {
    fun getSecrets(toolName: String): Map<String, String>

    fun hasSecrets(toolName: String): Boolean = getSecrets(toolName).isNotEmpty()

    fun saveSecrets(toolName: String, secrets: Map<String, String>)

    fun deleteSecrets(toolName: String)
}
