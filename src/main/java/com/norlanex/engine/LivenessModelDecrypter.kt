/*
 * Reads an encrypted asset, checks its header and decrypts it with AES-GCM under the key given at
 * construction. decryptDirect builds on decrypt: it copies the plaintext into a direct buffer,
 * zeroes the intermediate array, and on failure zeroes the partial buffer with wipe.
 */
package com.norlanex.engine

import android.content.res.AssetManager
import androidx.annotation.Keep
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@Keep
class LivenessModelDecrypter(
    private val assetManager: AssetManager,
    private val key: ByteArray
) {
    fun decrypt(assetPath: String): ByteArray {
        val encrypted = assetManager.open(assetPath).use { it.readBytes() }

        // The smallest accepted file is 4 magic bytes, 12 nonce bytes and a 16-byte tag, 32 bytes
        // in all, which decrypts to an empty plaintext.
        require(encrypted.size >= MAGIC.size + NONCE_LENGTH + TAG_LENGTH_BYTES) {
            "Invalid encrypted liveness model: $assetPath"
        }
        require(encrypted.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            "Unsupported encrypted liveness model format: $assetPath"
        }

        // Layout: magic, nonce, then ciphertext followed by the GCM tag
        val nonce = encrypted.copyOfRange(MAGIC.size, HEADER_LENGTH)
        val ciphertextAndTag = encrypted.copyOfRange(HEADER_LENGTH, encrypted.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_LENGTH_BIT, nonce)
        )
        // doFinal verifies the GCM tag, so a wrong key or altered bytes make it throw instead of
        // returning plaintext.
        return cipher.doFinal(ciphertextAndTag)
    }

    fun decryptDirect(assetPath: String, trailingZero: Boolean = false): ByteBuffer {
        val decrypted = decrypt(assetPath)
        var buffer: ByteBuffer? = null
        return try {
            // One extra byte holds a terminating zero when trailingZero is set; for example, 100
            // decrypted bytes give a capacity of 101.
            buffer = ByteBuffer.allocateDirect(decrypted.size + if (trailingZero) 1 else 0)
            buffer.put(decrypted)
            if (trailingZero) {
                buffer.put(0)
            }
            // flip sets the limit to the bytes written and the position to 0, so readers see
            // exactly the content.
            buffer.flip()
            buffer
        } catch (error: Throwable) {
            buffer?.let { wipe(it) }
            throw error
        } finally {
            decrypted.fill(0)
        }
    }

    companion object {
        private val MAGIC = "FAE1".toByteArray(Charsets.US_ASCII)
        private const val NONCE_LENGTH = 12
        private const val HEADER_LENGTH = 16
        private const val TAG_LENGTH_BYTES = 16
        private const val TAG_LENGTH_BIT = TAG_LENGTH_BYTES * 8
        private val ZERO_CHUNK = ByteArray(16 * 1024)

        fun wipe(buffer: ByteBuffer) {
            // clear resets position and limit to the full capacity, so every byte is overwritten
            // whatever the buffer's prior state.
            buffer.clear()
            while (buffer.hasRemaining()) {
                val chunkSize = minOf(buffer.remaining(), ZERO_CHUNK.size)
                buffer.put(ZERO_CHUNK, 0, chunkSize)
            }
            buffer.clear()
        }
    }
}
