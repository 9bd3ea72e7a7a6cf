/*
 * Lists the BLE event types whose delivery is traced. The lookup is an exact, case-sensitive
 * string match against this fixed set.
 */
package com.lormevia.app.lormevia_app

private val NATIVE_BLE_DELIVERY_TRACE_TYPES = setOf(
  "connection",
  "history_sync",
  "history_sync_done",
  "sleep_regenerate_check",
  "heart_rate",
  "steps_updated",
  "sleep_updated",
  "temperature",
  "device_state",
  "notify_subscribed",
)

fun shouldTraceNativeBleEventDelivery(type: String): Boolean {
  return NATIVE_BLE_DELIVERY_TRACE_TYPES.contains(type)
}
