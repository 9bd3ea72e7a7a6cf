/*
 * Recognizes SY02 devices from BLE advertisement data and compares addresses in a normalized form.
 * parseAdvertisement hex-decodes the raw record and walks its length-type-value structures. It
 * requires the SY02 name, an eight-digit ID after "CD" in the manufacturer payload, and the MAC's
 * six bytes inside that payload. verifiedIdentity runs the same parse on stored values and also
 * checks the stored device ID. normalizeAddress gives the shared key form used for matching and by
 * Sy02ScanIdentity.normalizedKeys.
 */
package com.lormevia.app.lormevia_app.sy02

object Sy02DeviceIdentity {
    const val ADVERTISED_NAME = "SY02"

    private val macPattern = Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$")
    private val deviceIdPattern = Regex("CD([0-9]{8})")

    fun isAdvertisedName(name: String?): Boolean = name?.trim()?.equals(ADVERTISED_NAME, ignoreCase = true) == true

    /**
     * Lowercases the value and keeps only letters and digits, so "AA:BB:CC:DD:EE:FF" becomes
     * "aabbccddeeff"; null becomes an empty string.
     */
    fun normalizeAddress(value: String?): String =
        value?.trim()?.lowercase()?.filter { it.isLetterOrDigit() }.orEmpty()

    fun matchesBoundAddress(boundAddress: String?, vararg candidates: String?): Boolean {
        val normalizedBound = normalizeAddress(boundAddress)
        // An empty bound address matches nothing, not even an empty candidate.
        if (normalizedBound.isEmpty()) return false
        return candidates.any { normalizeAddress(it) == normalizedBound }
    }

    fun isVendorDeviceId(deviceId: String?, bleMac: String?): Boolean {
        val normalizedDeviceId = normalizeAddress(deviceId)
        // Separators are stripped first, so "1234-5678" passes as eight digits.
        if (!normalizedDeviceId.matches(Regex("^[0-9]{8}$"))) return false
        // An ID that equals the device's own address is not a vendor Device ID.
        val normalizedMac = normalizeAddress(bleMac)
        return normalizedMac.isEmpty() || normalizedDeviceId != normalizedMac
    }

    fun parseAdvertisement(
        advertisedName: String?,
        bleMac: String?,
        rawHex: String?,
        rssi: Int,
        source: Sy02IdentitySource = Sy02IdentitySource.SYSTEM_ADVERTISEMENT,
    ): Sy02ScanIdentity? {
        val mac = bleMac?.trim().orEmpty()
        // Only the colon-separated six-byte form is accepted; dash-separated MACs return null.
        if (!macPattern.matches(mac)) return null
        val normalizedHex = rawHex?.filterNot(Char::isWhitespace)
            ?.takeIf { it.isNotEmpty() && it.length % 2 == 0 && it.all { char -> char.isHexDigit() } } ?: return null
        val manufacturerData = normalizedHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Type 0xFF is manufacturer-specific data; only the first such structure is used, and a
        // record without one is rejected.
        val iBeacon = adPayloads(manufacturerData, 0xFF).firstOrNull() ?: return null
        // Complete (0x09) names are tried before shortened (0x08) ones, and the first one with
        // printable characters wins.
        val completeName = (adPayloads(manufacturerData, 0x09) + adPayloads(manufacturerData, 0x08))
            .firstNotNullOfOrNull { it.ascii() }
        // At least one of the two names must be SY02. An embedded name, when present, must itself
        // be SY02, so the passed-in name cannot override a different embedded one.
        if (!isAdvertisedName(advertisedName) && !isAdvertisedName(completeName)) return null
        if (completeName != null && !isAdvertisedName(completeName)) return null
        val beaconText = iBeacon.ascii().orEmpty()
        // Unprintable bytes are dropped before the search, so "CD12345678" in the payload text
        // yields "12345678".
        val deviceId = deviceIdPattern.find(beaconText)?.groupValues?.getOrNull(1) ?: return null
        // The manufacturer payload must contain the bytes of the BLE MAC address.
        val macBytes = mac.split(':').map { it.toInt(16).toByte() }.toByteArray()
        if (!containsSequence(iBeacon, macBytes)) return null
        return Sy02ScanIdentity(
            name = ADVERTISED_NAME,
            bleMac = mac.uppercase(),
            bleDeviceId = deviceId,
            rawDataFlag = normalizedHex.uppercase(),
            rssi = rssi,
            source = source,
        )
    }

    fun verifiedIdentity(
        name: String?,
        bleMac: String?,
        bleDeviceId: String?,
        rawDataFlag: String?,
        rssi: Int = 0,
        source: Sy02IdentitySource = Sy02IdentitySource.PERSISTED_VERIFIED,
    ): Sy02ScanIdentity? {
        val identity = parseAdvertisement(
            advertisedName = name?.takeIf(::isAdvertisedName) ?: ADVERTISED_NAME,
            bleMac = bleMac,
            rawHex = rawDataFlag,
            rssi = rssi,
            source = source,
        ) ?: return null
        val expectedDeviceId = normalizeAddress(bleDeviceId)
        // An empty stored ID, or one equal to the normalized MAC, is not checked; any other stored
        // ID must equal the parsed one.
        if (expectedDeviceId.isNotEmpty() &&
            expectedDeviceId != normalizeAddress(bleMac) &&
            expectedDeviceId != identity.bleDeviceId
        ) return null
        return identity
    }

    private fun adPayloads(record: ByteArray, requestedType: Int): List<ByteArray> {
        val payloads = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < record.size) {
            // Each structure is a length byte followed by a type byte and length-1 payload bytes;
            // masking reads lengths 128 to 255 as positive.
            val length = record[offset].toInt() and 0xFF
            // A zero length ends the walk, and so does a length that runs past the array; payloads
            // found before that point are kept.
            if (length == 0) break
            val next = offset + 1 + length
            if (length < 1 || next > record.size) break
            val type = record[offset + 1].toInt() and 0xFF
            if (type == requestedType) payloads += record.copyOfRange(offset + 2, next)
            offset = next
        }
        return payloads
    }

    private fun ByteArray.ascii(): String? {
        if (isEmpty()) return null
        return String(
            map { byte -> val value = byte.toInt() and 0xFF; if (value in 0x20..0x7E) value.toChar() else Char(0) }
                .toCharArray().filter { it != Char(0) }.toCharArray(),
        ).takeIf(String::isNotEmpty)
    }

    private fun containsSequence(haystack: ByteArray, sequence: ByteArray): Boolean {
        if (sequence.isEmpty() || sequence.size > haystack.size) return false
        // Compares the sequence at every start offset where it fully fits.
        for (start in 0..(haystack.size - sequence.size)) {
            if (sequence.indices.all { haystack[start + it] == sequence[it] }) return true
        }
        return false
    }

    private fun Char.isHexDigit(): Boolean = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
}
