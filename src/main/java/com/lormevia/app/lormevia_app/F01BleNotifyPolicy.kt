package com.lormevia.app.lormevia_app

/** Notifications are processed in the foreground, during active BLE background work, or when they carry a protocol-critical command. */
private val bleProtocolCriticalCmdRegex =
    Regex("""(?i)(?:DC[0-9A-F]{4,5}|AB)(0405|0502|0503|0505|1104|1105|1106|1115|1204|1205|1206|1215|1300|1301|1303|1310|1400|1401|1402|1405|1604|1605|1606|1615|1800|1801|1802|1810|1904|1905|1906|1915)""")

/**
 * Matching is case-insensitive. A DC prefix with 4–5 hex digits, or AB, followed by a listed code,
 * is processed even in the background.
 */
internal fun shouldProcessBleNotifyRaw(
    appInForeground: Boolean,
    hasActiveBleBackgroundWork: Boolean,
    raw: String,
): Boolean = appInForeground || hasActiveBleBackgroundWork || bleProtocolCriticalCmdRegex.containsMatchIn(raw)
