/*
 * Checks an automatic-measurement request, maps its metric to a command byte and encodes it as a
 * frame for the fixed 00:00–23:59 window. config turns a metric name and interval into a Config,
 * or null when either is unsupported. frame turns that Config into a 10-byte header followed by a
 * 6-byte payload, and isReply tests whether a received frame echoes the one sent. metricForCommand
 * reverses the metric-to-command mapping.
 */
package com.lormevia.app.lormevia_app.sr09

object Sr09AutomaticMeasurementProtocol {
  val supportedIntervalsMinutes = listOf(5, 10, 15, 30, 60)
  const val START_HOUR = 0
  const val START_MINUTE = 0
  const val END_HOUR = 23
  const val END_MINUTE = 59

  data class Config(
    val metric: String,
    val enabled: Boolean,
    val intervalMinutes: Int,
    val command: Int,
  ) {
    /**
     * Colon-joined key such as sr09-auto-v2:heart_rate:true:0:0:23:59:10; changing
     * FINGERPRINT_VERSION changes every fingerprint.
     */
    val fingerprint: String
      get() = listOf(
        FINGERPRINT_VERSION,
        metric,
        enabled,
        START_HOUR,
        START_MINUTE,
        END_HOUR,
        END_MINUTE,
        intervalMinutes,
      ).joinToString(":")
  }

  /**
   * Trims and lowercases the metric, so " SpO2 " becomes spo2; an interval outside
   * supportedIntervalsMinutes or an unknown metric gives null.
   */
  fun config(metric: String, enabled: Boolean, intervalMinutes: Int): Config? {
    if (!supportedIntervalsMinutes.contains(intervalMinutes)) return null
    val normalizedMetric = metric.trim().lowercase()
    val command = commandForMetric(normalizedMetric) ?: return null
    return Config(
      metric = normalizedMetric,
      enabled = enabled,
      intervalMinutes = intervalMinutes,
      command = command,
    )
  }

  /**
   * For heart_rate, enabled, every 10 minutes, the result is 16 bytes: a header carrying command
   * 0x1E and length 6, then payload 0, 0, 23, 59, 1, 10.
   */
  fun frame(config: Config): ByteArray {
    val payload = byteArrayOf(
      START_HOUR.toByte(),
      START_MINUTE.toByte(),
      END_HOUR.toByte(),
      END_MINUTE.toByte(),
      if (config.enabled) 1 else 0,
      config.intervalMinutes.toByte(),
    )
    // Fixed 0xFE 0xFC header, command, flags, then the little-endian payload length.
    val header = byteArrayOf(
      0xFE.toByte(),
      0xFC.toByte(),
      config.command.toByte(),
      0,
      1,
      0,
      1,
      0,
      payload.size.toByte(),
      0,
    )
    return header + payload
  }

  fun metricForCommand(command: Int?): String? = when (command) {
    Commands.AUTO_HEART_RATE -> "heart_rate"
    Commands.AUTO_SPO2 -> "spo2"
    Commands.AUTO_TEMPERATURE -> "temperature"
    else -> null
  }

  /**
   * True only if actual is non-null, has the same command byte as read by
   * Sr09RawProtocol.commandOf, and begins with every byte of expected; extra trailing bytes are
   * accepted.
   */
  fun isReply(expected: ByteArray, actual: ByteArray?): Boolean =
    actual != null &&
      actual.size >= expected.size &&
      Sr09RawProtocol.commandOf(expected) == Sr09RawProtocol.commandOf(actual) &&
      expected.indices.all { expected[it] == actual[it] }

  private fun commandForMetric(metric: String): Int? = when (metric) {
    "heart_rate" -> Commands.AUTO_HEART_RATE
    "spo2" -> Commands.AUTO_SPO2
    "temperature" -> Commands.AUTO_TEMPERATURE
    else -> null
  }

  private const val FINGERPRINT_VERSION = "sr09-auto-v2"

  private object Commands {
    const val AUTO_HEART_RATE = 0x1E
    const val AUTO_SPO2 = 0x1F
    const val AUTO_TEMPERATURE = 0x20
  }
}
