/*
 * Turns a Base32 secret and a clock reading into the current 6-digit code and tells how long that
 * code stays valid. It decodes the secret, hashes the time-step counter, and truncates the hash to
 * digits.
 */
package io.miteren.mfa.security

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * RFC 6238 codes: HMAC-SHA1 over the 30-second step count, 6 digits.
 */
object TotpGenerator {
    private const val STEP_SECONDS = 30L
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /** Null when the secret is null, blank or not Base32. */
    fun generate(secretBase32: String?, timeMillis: Long = System.currentTimeMillis()): String? {
        val key = decodeBase32(secretBase32 ?: return null) ?: return null
        // For example, 59_000 ms gives step 1, and 60_000 ms gives step 2.
        val counter = timeMillis / 1000 / STEP_SECONDS
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        // ByteBuffer writes big-endian by default, so the counter goes into the MAC as an 8-byte
        // big-endian number.
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        // Dynamic truncation takes an offset of 0..15 from the low nibble of the last byte.
        // Reading offset..offset+3 therefore stays inside the 20-byte SHA-1 hash, and masking the
        // top bit with 0x7f keeps the value non-negative.
        val offset = hash.last().toInt() and 0x0f
        val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
            ((hash[offset + 1].toInt() and 0xff) shl 16) or
            ((hash[offset + 2].toInt() and 0xff) shl 8) or
            (hash[offset + 3].toInt() and 0xff)
        // For example, a value of 4321 becomes "004321".
        return (binary % 1_000_000).toString().padStart(6, '0')
    }

    /** Seconds left in the current step, 1..30. */
    fun secondsRemaining(timeMillis: Long = System.currentTimeMillis()): Int =
        (STEP_SECONDS - (timeMillis / 1000) % STEP_SECONDS).toInt()

    private fun decodeBase32(secret: String): ByteArray? {
        // Spaces, dashes and trailing '=' padding are ignored, and lowercase input is accepted.
        val clean = secret.uppercase().filterNot { it == ' ' || it == '-' }.trimEnd('=')
        if (clean.isEmpty()) return null
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in clean) {
            val value = ALPHABET.indexOf(c)
            if (value < 0) return null
            buffer = (buffer shl 5) or value
            bits += 5
            // Every 5-bit character adds to the buffer, and a byte is written once 8 bits are
            // collected. For example, 8 characters give 40 bits, which is 5 bytes. Bits left over
            // at the end are dropped. Only the low bits+8 bits are ever read, so bits shifted out
            // above them are never needed.
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xff)
            }
        }
        return out.toByteArray()
    }
}
