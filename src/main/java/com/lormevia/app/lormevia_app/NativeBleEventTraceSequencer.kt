package com.lormevia.app.lormevia_app

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * 为每条事件分配带 vendor 前缀的递增 eventId，并附带运行时会话与连接会话标识。
 */
class NativeBleEventTraceSequencer(
  private val vendor: String,
  val runtimeSessionId: String = "$vendor-${UUID.randomUUID().toString().take(8)}",
) {
  private val sequence = AtomicLong()

  /**
   * Ids start at vendor-1 and rise on each call; a null or blank connection id becomes CONN#0.
   */
  fun next(connectionSessionId: String?): Map<String, Any> = mapOf(
    "eventId" to "$vendor-${sequence.incrementAndGet()}",
    "eventSessionId" to runtimeSessionId,
    "connectionSessionId" to connectionSessionId.orEmpty().ifBlank { "CONN#0" },
  )
}
