/*
 * Decides whether to join an already running protocol observation. It does so only when
 * post-connect setup is not yet ready, the target matches, and all three connection signals are
 * positively true.
 */
package com.lormevia.app.lormevia_app

internal object RwProtocolObservationJoinRules {
  fun shouldJoin(
    postConnectReady: Boolean,
    transportConnected: Boolean,
    sameTarget: Boolean,
    systemGattConnected: Boolean?,
    sdkConnected: Boolean?,
  ): Boolean {
    if (postConnectReady) return false
    if (!sameTarget) return false
    return transportConnected && systemGattConnected == true && sdkConnected == true
  }
}
