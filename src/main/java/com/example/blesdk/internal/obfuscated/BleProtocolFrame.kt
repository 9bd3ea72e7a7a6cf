/*
 * Holds one parsed protocol frame: the header fields, the BleKey, its operation flag and the
 * payload bytes. Equality, hashing and toString are overridden so the payload array is handled by
 * content, which the data class defaults would not do for an array.
 */
package com.example.blesdk.internal.obfuscated

import java.util.Arrays

data class BleProtocolFrame(
    val magic: Int,
    val protocolFlag: Int,
    val payloadLength: Int,
    val reserved: Int,
    val bleKey: BleKey,
    val keyFlag: OperationType,
    val payload: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BleProtocolFrame) return false
        if (magic != other.magic) return false
        if (protocolFlag != other.protocolFlag) return false
        if (payloadLength != other.payloadLength) return false
        if (reserved != other.reserved) return false
        if (bleKey != other.bleKey) return false
        if (keyFlag != other.keyFlag) return false
        // contentEquals compares bytes; == on arrays compares references, so two frames with
        // identical bytes would otherwise be unequal.
        if (!payload.contentEquals(other.payload)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = magic.hashCode()
        result = 31 * result + protocolFlag.hashCode()
        result = 31 * result + payloadLength.hashCode()
        result = 31 * result + reserved.hashCode()
        result = 31 * result + bleKey.hashCode()
        result = 31 * result + keyFlag.hashCode()
        // Arrays.hashCode hashes the bytes, keeping hashCode consistent with the content-based
        // equals.
        result = 31 * result + Arrays.hashCode(payload)
        return result
    }

    /**
     * contentToString prints the payload bytes instead of the array's identity string.
     */
    override fun toString(): String {
        return "BleProtocolFrame(magic=$magic, " +
                "protocolFlag=$protocolFlag, " +
                "payloadLen=$payloadLength" +
                "$reserved" +
                "$bleKey, " +
                "keyFlag=$keyFlag, " +
                "payload=${payload.contentToString()})"
    }
}
