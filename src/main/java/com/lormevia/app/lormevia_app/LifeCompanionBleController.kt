package com.lormevia.app.lormevia_app

import android.bluetooth.BluetoothGatt

/**
 * Masking with 0xFF stops negative bytes from sign-extending, so byte -1 gives "FF" and [0x0A, -1]
 * gives "0AFF".
 */
internal fun ByteArray.toLifeCompanionHex(): String =
    joinToString("") { byte -> "%02X".format(byte.toInt() and 0xFF) }

/**
 * A missing status counts as success, so only an explicit non-success status stops the process.
 */
internal fun shouldContinueAfterLifeCompanionNotifyDescriptor(status: Int?): Boolean =
    status == null || status == BluetoothGatt.GATT_SUCCESS
