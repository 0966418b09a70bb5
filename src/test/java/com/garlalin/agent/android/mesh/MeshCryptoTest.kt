/*
 * Checks that data sealed by MeshCrypto, under a key derived from one device's private key and the
 * other's exported and re-imported public key, is refused when tampered with or read with a key
 * from another pairing. Each test instance builds two key pairs, the phone-side shared key and one
 * sealed JSON payload whose nonce, ciphertext and tag are Base64 strings.
 */
package com.garlalin.agent.android.mesh

import java.util.Base64
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MeshCryptoTest {
    private val phone = MeshCrypto.generateKeyPair()
    private val mac = MeshCrypto.generateKeyPair()
    private val key = MeshCrypto.deriveSharedKey(phone.privateKey, MeshCrypto.importPublicKey(MeshCrypto.exportPublicKey(mac.publicKey)))
    private val sealed = MeshCrypto.encrypt("""{"toolName":"file"}""".encodeToByteArray(), key)

    @Test
    fun alteredCiphertextOrTagIsRefused() {
        // Adding one to the first decoded ciphertext byte must make the tag check fail.
        val bytes = Base64.getDecoder().decode(sealed.ciphertext).also { it[0] = (it[0] + 1).toByte() }
        assertThrows(AEADBadTagException::class.java) {
            MeshCrypto.decrypt(sealed.nonce, Base64.getEncoder().encodeToString(bytes), sealed.tag, key)
        }
        assertThrows(AEADBadTagException::class.java) {
            // A valid tag from a different message, three zero bytes, does not authenticate this
            // ciphertext.
            MeshCrypto.decrypt(sealed.nonce, sealed.ciphertext, MeshCrypto.encrypt(ByteArray(3), key).tag, key)
        }
    }

    @Test
    fun aKeyFromAnotherPairingCannotRead() {
        val stranger = MeshCrypto.generateKeyPair()
        // The mac side derives the same key from its own private key and the phone's public key,
        // so it reads the payload. A stranger's private key gives a different key that fails.
        val macSide = MeshCrypto.deriveSharedKey(mac.privateKey, phone.publicKey)
        assertEquals("""{"toolName":"file"}""", MeshCrypto.decrypt(sealed.nonce, sealed.ciphertext, sealed.tag, macSide).decodeToString())
        val wrong = MeshCrypto.deriveSharedKey(stranger.privateKey, phone.publicKey)
        assertThrows(AEADBadTagException::class.java) { MeshCrypto.decrypt(sealed.nonce, sealed.ciphertext, sealed.tag, wrong) }
    }
}
