/*
 * Makes X25519 key pairs, runs ECDH on raw 32-byte keys, turns the shared secret into an AES-256
 * key and seals or opens GCM frames. Keys cross the wire as base64 of the raw bytes:
 * generateKeyPair cuts the JCA encodings down to their last 32 bytes, and ecdh rebuilds encoded
 * key specs by putting fixed prefixes in front of raw keys. A caller runs ecdh, then deriveAesKey
 * or deriveAesKeyWithSalt, then encrypt or decrypt with the resulting key.
 */
package com.zallaro.remote.rcp

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * X25519 key agreement on raw 32-byte keys (base64 on the wire), HKDF-SHA256 with the channel or
 * ticket id as salt, and AES-256-GCM frames laid out as nonce(12) ‖ ciphertext ‖ tag(16).
 */
class KeyExchange {
    /**
     * One SecureRandom per instance supplies a fresh nonce for every encrypt call.
     */
    private val random = SecureRandom()

    fun generateKeyPair(): X25519KeyPair {
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        // The raw key is the trailing 32 bytes of the X.509 public and PKCS#8 private encodings.
        return X25519KeyPair(pair.public.encoded.takeLast(32).toByteArray(), pair.private.encoded.takeLast(32).toByteArray())
    }

    fun generateManagerModeKeyPair(): RemoteManagerKeyPair {
        val pair = generateKeyPair()
        return RemoteManagerKeyPair(encodePublicKey(pair.publicKey), encodePrivateKey(pair.privateKey))
    }

    /**
     * Throws IllegalArgumentException for bad base64 or a length other than 32.
     */
    fun parsePublicKey(b64: String): ByteArray = b64.requireX25519RawKey("public key")

    fun parsePrivateKey(b64: String): ByteArray = b64.requireX25519RawKey("private key")

    fun encodePublicKey(key: ByteArray): String = Base64.getEncoder().encodeToString(key)

    fun encodePrivateKey(key: ByteArray): String = Base64.getEncoder().encodeToString(key)

    fun ecdh(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val factory = KeyFactory.getInstance("X25519")
        val agreement = KeyAgreement.getInstance("X25519")
        // The prefixes wrap the raw bytes into the encoded forms the X25519 KeyFactory accepts;
        // the agreement yields a 32-byte shared secret.
        agreement.init(factory.generatePrivate(PKCS8EncodedKeySpec(PKCS8_PREFIX + privateKey)))
        agreement.doPhase(factory.generatePublic(X509EncodedKeySpec(X509_PREFIX + publicKey)), true)
        return agreement.generateSecret()
    }

    fun deriveAesKey(shared: ByteArray, channel: String): SecretKey =
        deriveAesKeyWithSalt(shared, channel.toByteArray(Charsets.UTF_8))

    /** HKDF-SHA256 (RFC 5869) with empty info, one 32-byte output block. */
    fun deriveAesKeyWithSalt(shared: ByteArray, salt: ByteArray): SecretKey {
        // Extract step: PRK = HMAC(salt, shared). An empty salt is replaced by a hash-length zero
        // block, as HKDF defines.
        val prk = hmac(salt.takeIf { it.isNotEmpty() } ?: ByteArray(32), shared)
        // Expand step with empty info: T(1) = HMAC(PRK, 0x01) gives exactly 32 bytes, one AES-256
        // key.
        return SecretKeySpec(hmac(prk, byteArrayOf(1)), "AES")
    }

    fun encrypt(key: SecretKey, plain: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        // doFinal appends the 16-byte tag, so a 5-byte plaintext becomes 12 + 5 + 16 = 33 bytes.
        return nonce + cipher.doFinal(plain)
    }

    fun decrypt(key: SecretKey, bytes: ByteArray): ByteArray {
        // At least 28 bytes are needed (12 nonce + 16 tag). A tag mismatch makes doFinal throw
        // AEADBadTagException.
        require(bytes.size >= NONCE_BYTES + TAG_BITS / 8) { "encrypted frame too short" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, NONCE_BYTES))
        return cipher.doFinal(bytes, NONCE_BYTES, bytes.size - NONCE_BYTES)
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    private companion object {
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
        val X509_PREFIX = hex("302a300506032b656e032100")
        val PKCS8_PREFIX = hex("302e020100300506032b656e04220420")

        // Reads two hex characters per byte.
        fun hex(value: String) = ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}

/** Decodes a base64 X25519 key and requires exactly 32 raw bytes. */
fun String.requireX25519RawKey(field: String): ByteArray {
    // A base64 decode failure becomes null, so bad base64 and a wrong length give the same error
    // message.
    val raw = runCatching { Base64.getDecoder().decode(this) }.getOrNull()
    require(raw != null && raw.size == 32) { "$field must be a base64 X25519 raw key" }
    return raw
}

/**
 * The extension above compiles to the same JVM signature (String, String), so this overload needs
 * another JVM name.
 */
@JvmName("requireX25519RawKeyValue")
fun requireX25519RawKey(value: String, field: String): ByteArray = value.requireX25519RawKey(field)
