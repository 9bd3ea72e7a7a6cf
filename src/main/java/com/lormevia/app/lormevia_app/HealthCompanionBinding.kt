package com.lormevia.app.lormevia_app

import android.bluetooth.BluetoothAdapter

/** The ring a user paired through CompanionDeviceManager; -1 when the association id is unknown. */
data class HealthCompanionBinding(
  val owner: String,
  val deviceId: String,
  val vendor: String,
  val mac: String,
  val associationId: Int = -1,
) {
  /** The same user, device, vendor and MAC; the association id is not compared. */
  fun matches(other: HealthCompanionBinding?): Boolean =
    other != null && owner == other.owner && deviceId == other.deviceId && vendor == other.vendor &&
      mac.equals(other.mac, ignoreCase = true)
}

/** A Bluetooth MAC that CompanionDeviceManager's scan filter accepts, in either case. */
fun isCompanionMac(value: String): Boolean = BluetoothAdapter.checkBluetoothAddress(value.uppercase())
