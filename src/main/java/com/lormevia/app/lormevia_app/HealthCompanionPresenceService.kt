package com.lormevia.app.lormevia_app

import android.companion.AssociationInfo
import android.companion.CompanionDeviceService

/**
 * Told by the system when an observed companion ring comes into range; HealthCompanionRuntime
 * checks it is the bound ring and queues the presence sync.
 */
class HealthCompanionPresenceService : CompanionDeviceService() {
  override fun onDeviceAppeared(associationInfo: AssociationInfo) {
    HealthCompanionRuntime.onPresent(
      applicationContext,
      associationInfo.id,
      associationInfo.deviceMacAddress?.toString(),
    )
  }

  @Deprecated("Called below API 33")
  override fun onDeviceAppeared(address: String) {
    HealthCompanionRuntime.onPresent(applicationContext, mac = address)
  }
}
