/*
 * A storage contract for mesh config, one symmetric key, and initiator private keys held pending
 * under each pairingId until removed.
 */
package com.garlalin.agent.android.mesh

interface MeshStore {
    fun saveConfig(config: MeshConfig)

    fun loadConfig(): MeshConfig?

    fun saveSymmetricKey(bytes: ByteArray)

    fun loadSymmetricKey(): ByteArray?

    fun clear()

    fun savePendingInitiatorPrivateKey(pairingId: String, privateKey: ByteArray)

    fun loadPendingInitiatorPrivateKey(pairingId: String): ByteArray?

    fun removePendingInitiatorPrivateKey(pairingId: String)
}
