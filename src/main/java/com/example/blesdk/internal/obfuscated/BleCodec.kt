/*
 * Turns user input into protocol bytes: a four-digit password into ASCII bytes, and a hex string
 * into a byte array.
 */
package com.example.blesdk.internal.obfuscated

import java.util.Locale

internal object BleCodec {
    fun toPasswordBytes(password: String?): ByteArray {
        // A null or empty password falls back to "0000"; anything else must be exactly four digits
        // or require throws IllegalArgumentException.
        val normalized = password?.takeIf { it.isNotEmpty() } ?: "0000"
        require(normalized.matches(Regex("[0-9]{4}"))) {
            "password must be 4 ASCII digits"
        }
        return normalized.toByteArray(Charsets.US_ASCII)
    }

    @JvmStatic
    fun hexToBytes(hex: String?): ByteArray? {
        if (hex == null) {
            return null
        }

        // Space, colon and dash separators are stripped and case is folded, so "AB:0f" becomes
        // "ab0f" and then bytes 0xAB, 0x0F.
        val normalized = hex
            .replace(" ", "")
            .replace(":", "")
            .replace("-", "")
            .lowercase(Locale.ROOT)

        // Empty, odd-length or non-hex input yields null rather than an exception.
        if (normalized.isEmpty() || normalized.length % 2 != 0) {
            return null
        }

        if (!normalized.all { it in "0123456789abcdef" }) {
            return null
        }

        return ByteArray(normalized.length / 2) { index ->
            val start = index * 2
            ((Character.digit(normalized[start], 16) shl 4) + Character.digit(normalized[start + 1], 16)).toByte()
        }
    }
}
