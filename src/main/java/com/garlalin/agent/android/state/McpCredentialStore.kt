/*
 * Declares how a map of secrets is saved, read and deleted, keyed by server name.
 */
package com.garlalin.agent.android.state

interface McpCredentialStore {
    fun saveSecrets(serverName: String, secrets: Map<String, String>)
    fun getSecrets(serverName: String): Map<String, String>
    fun deleteSecrets(serverName: String)
    /**
     * Returns true only when getSecrets gives a non-empty map.
     */
    fun hasSecrets(serverName: String): Boolean = getSecrets(serverName).isNotEmpty()
}
