/*
 * Maps OTA states and byte or block counts onto one 0 to 100 scale: download covers up to 35 and
 * transfer covers 40 to 95. Each named state also gets a minimum value.
 */
package com.lormevia.app.lormevia_app

object F01OtaProgressPolicy {
  fun normalizeStateProgress(
    state: String,
    progress: Int,
  ): Int {
    val clamped = progress.coerceIn(0, 100)
    return when (state.trim().lowercase()) {
      "available" -> 0
      "started", "downloading" -> clamped.coerceAtLeast(1)
      "ready" -> clamped.coerceAtLeast(5)
      "entering" -> clamped.coerceAtLeast(36)
      "preparing" -> clamped.coerceAtLeast(38)
      "ack", "writing" -> clamped.coerceAtLeast(40)
      "finishing" -> clamped.coerceAtLeast(99)
      "success" -> 100
      else -> clamped
    }
  }

  /**
   * With no known total, each 4096 bytes adds one point, kept between 1 and 34.
   */
  fun downloadProgress(
    bytesRead: Long,
    totalBytes: Long,
  ): Int =
    if (totalBytes <= 0) {
      (bytesRead / 4096).toInt().coerceAtLeast(1).coerceIn(1, 34)
    } else {
      (bytesRead * 35 / totalBytes).toInt().coerceIn(0, 35)
    }

  fun transferProgress(
    writtenBlocks: Int,
    totalBlocks: Int,
  ): Int {
    val total = totalBlocks.coerceAtLeast(1)
    val completed = writtenBlocks.coerceIn(0, total)
    // Example: 10 of 20 blocks gives 40 + 10*55/20 = 67.
    return (40 + completed * 55 / total).coerceIn(40, 95)
  }
}
