/*
 * Persists the mesh config, a Base64 symmetric key and per-pairing pending private keys as one
 * pretty-printed JSON snapshot in a single file. Every write reads the current snapshot, applies a
 * copy transform and rewrites the whole file under the instance lock. Reads parse the file afresh
 * each time and do not take the lock.
 */
package com.garlalin.agent.android.mesh

import java.io.File
import kotlinx.serialization.json.Json

class JsonFileMeshStore(
    private val file: File
) : MeshStore {
    /**
     * Unknown keys are ignored, so a file with extra fields still decodes instead of falling back
     * to an empty snapshot.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    override fun loadConfig(): MeshConfig? = snapshot().config

    override fun saveConfig(config: MeshConfig) {
        update { it.copy(config = config) }
    }

    override fun loadSymmetricKey(): ByteArray? = snapshot().symmetricKeyBase64
        ?.base64ToBytes()

    override fun saveSymmetricKey(bytes: ByteArray) {
        update { it.copy(symmetricKeyBase64 = bytes.toBase64()) }
    }

    /**
     * Returns null when no key was saved for this pairing id. Saving again under the same id
     * replaces the earlier key.
     */
    override fun loadPendingInitiatorPrivateKey(pairingId: String): ByteArray? = snapshot()
        .pendingInitiatorPrivateKeys[pairingId]
        ?.base64ToBytes()

    override fun savePendingInitiatorPrivateKey(pairingId: String, privateKey: ByteArray) {
        update { snapshot ->
            snapshot.copy(
                pendingInitiatorPrivateKeys = snapshot.pendingInitiatorPrivateKeys + (pairingId to privateKey.toBase64())
            )
        }
    }

    override fun removePendingInitiatorPrivateKey(pairingId: String) {
        update { snapshot ->
            snapshot.copy(
                pendingInitiatorPrivateKeys = snapshot.pendingInitiatorPrivateKeys - pairingId
            )
        }
    }

    /**
     * Deleting the file resets every stored value at once, because a later read of a missing file
     * yields an empty snapshot.
     */
    override fun clear() {
        synchronized(this) {
            if (file.exists()) {
                file.delete()
            }
        }
    }

    private fun snapshot(): MeshStoreSnapshot {
        if (!file.exists()) {
            return MeshStoreSnapshot()
        }
        // An unreadable or corrupt file falls back to an empty snapshot.
        return runCatching {
            json.decodeFromString(MeshStoreSnapshot.serializer(), file.readText())
        }.getOrDefault(MeshStoreSnapshot())
    }

    private fun update(transform: (MeshStoreSnapshot) -> MeshStoreSnapshot) {
        synchronized(this) {
            val updated = transform(snapshot())
            // Parent directories are created first, so the first write also works when the
            // directory does not exist yet.
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(MeshStoreSnapshot.serializer(), updated))
        }
    }
}
