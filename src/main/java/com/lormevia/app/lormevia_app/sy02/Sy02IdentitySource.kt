package com.lormevia.app.lormevia_app.sy02

/**
 * Records where a Sy02ScanIdentity came from: a scan, an advertisement or stored data.
 */
enum class Sy02IdentitySource {
    VENDOR_SCAN,
    SYSTEM_ADVERTISEMENT,
    PERSISTED_VERIFIED,
}
