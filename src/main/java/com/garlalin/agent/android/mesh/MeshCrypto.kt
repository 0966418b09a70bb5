package com.garlalin.agent.android.mesh

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The mesh's end-to-end encryption: EC P-256 key pairs (private key PKCS#8, public key X.509 bytes),
 * ECDH between one side's private and the other's public key, SHA-256 over the agreed secret with a
 * label for the mesh key and the mesh id (so both sides derive the same ones), and AES-256-GCM for
 * the payloads (12-byte nonce, 16-byte tag, each Base64 text).
 */
object MeshCrypto {
    /**
     * 16 bytes is a 128-bit tag; GCMParameterSpec takes bits, hence TAG_BYTES * 8.
     */
    private const val TAG_BYTES = 16
    private val random = SecureRandom()

    fun generateKeyPair(): MeshKeyPair {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }
            .generateKeyPair()
        // getEncoded gives PKCS#8 for the private key and X.509 for the public key, the forms
        // agree() decodes.
        return MeshKeyPair(privateKey = pair.private.encoded, publicKey = pair.public.encoded)
    }

    /** URL-safe Base64 without padding, so the key stands in the pairing QR's query as it is. */
    fun exportPublicKey(publicKey: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey)

    /**
     * The URL-safe decoder accepts text with or without padding; trim drops surrounding whitespace
     * picked up from a scan or paste.
     */
    fun importPublicKey(text: String): ByteArray = Base64.getUrlDecoder().decode(text.trim())

    /**
     * Both sides get the same secret from their own private key and the peer's public key; the
     * distinct label makes this key differ from the mesh id hashed from the same secret.
     */
    fun deriveSharedKey(myPrivateKey: ByteArray, theirPublicKey: ByteArray): ByteArray =
        sha256("mesh-key".encodeToByteArray() + agree(myPrivateKey, theirPublicKey))

    fun deriveMeshId(myPrivateKey: ByteArray, theirPublicKey: ByteArray): String =
        sha256("mesh-id".encodeToByteArray() + agree(myPrivateKey, theirPublicKey)).toHex()

    /**
     * 32 bytes, an AES-256 key.
     */
    fun randomSymmetricKey(): ByteArray = ByteArray(32).also(random::nextBytes)

    fun sha256Hex(text: String): String = sha256(text.encodeToByteArray()).toHex()

    fun encrypt(plaintext: ByteArray, key: ByteArray): MeshCiphertext {
        // A fresh random nonce for every message; GCM must never reuse a nonce with the same key.
        val nonce = ByteArray(12).also(random::nextBytes)
        // Java's GCM output is the ciphertext followed by the 16-byte tag, split apart below.
        val sealed = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plaintext)
        val encoder = Base64.getEncoder()
        return MeshCiphertext(
            nonce = encoder.encodeToString(nonce),
            ciphertext = encoder.encodeToString(sealed.copyOfRange(0, sealed.size - TAG_BYTES)),
            tag = encoder.encodeToString(sealed.copyOfRange(sealed.size - TAG_BYTES, sealed.size)),
        )
    }

    /** Throws (AEADBadTagException) when the ciphertext, nonce or tag was altered or the key differs. */
    fun decrypt(nonce: String, ciphertext: String, tag: String, key: ByteArray): ByteArray {
        val decoder = Base64.getDecoder()
        // Rejoins ciphertext and tag in the order Java's GCM expects.
        return cipher(Cipher.DECRYPT_MODE, key, decoder.decode(nonce))
            .doFinal(decoder.decode(ciphertext) + decoder.decode(tag))
    }

    private fun agree(myPrivateKey: ByteArray, theirPublicKey: ByteArray): ByteArray {
        val factory = KeyFactory.getInstance("EC")
        return KeyAgreement.getInstance("ECDH").run {
            init(factory.generatePrivate(PKCS8EncodedKeySpec(myPrivateKey)))
            doPhase(factory.generatePublic(X509EncodedKeySpec(theirPublicKey)), true)
            generateSecret()
        }
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
        }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * Two lowercase hex digits per byte, negative bytes included; a SHA-256 digest gives 64
     * characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
