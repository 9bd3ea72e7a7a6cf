/*
 * Matches the SR09 advertised name and canonicalises addresses, uppercasing with Locale.US so
 * results ignore the default locale.
 */
package com.lormevia.app.lormevia_app.sr09

import java.util.Locale

object Sr09DeviceIdentity {
  const val ADVERTISED_NAME = "SR09"

  fun isSr09(name: String?): Boolean = name?.trim()?.uppercase(Locale.US) == ADVERTISED_NAME

  fun normalizeAddress(address: String?): String =
    address?.trim()?.uppercase(Locale.US)?.replace('-', ':').orEmpty()
}
