package com.lormevia.app.lormevia_app

/**
 * Reassembles one BLE notification stream into complete F01 protocol commands.
 *
 * One callback can contain a partial header, multiple commands, or a command
 * split across callbacks. Keep one tail per source/channel and scan from the
 * beginning of the combined buffer. AB frames are bounded by their length
 * field, falling back to the closing marker; DC frames end at their closing
 * marker. A new DC command header occurring inside the current
 * marker-delimited frame drops the unterminated part and starts a fresh parse.
 */
class F01NotifyFrameAssembler(
  private val onResynchronized: (source: String, droppedBytes: Int, nextFrameStart: String) -> Unit = { _, _, _ -> },
) {
  private var session = 0L
  private val frameHeader = Regex("DC(?:[0-9A-Fa-f]{3}02|[0-9A-Fa-f]{2}(?:01|02))[0-9]{4}|AB[0-9]{4}[0-9A-Fa-f]{2}")
  private val tails = LinkedHashMap<String, String>()
  private val sleep1407Tails = LinkedHashMap<String, String>()

  @Synchronized
  fun pendingBatchCommand(
    sessionId: Long,
    source: String,
  ): String? {
    if (session != sessionId) {
      return null
    }
    // Reads the pending tail without consuming it; a stale session id gives null.
    return F01BatchHistoryProtocol.commandAtHeader(tails[source].orEmpty())
  }

  @Synchronized
  fun consume(
    sessionId: Long,
    source: String,
    fragment: String,
  ): List<String> {
    // A new session id clears both tail maps, so fragments from an earlier session are never
    // joined to frames of the new one.
    if (session != sessionId) {
      tails.clear()
      sleep1407Tails.clear()
      session = sessionId
    }
    val existing = tails.remove(source).orEmpty()
    val stripped =
      if (existing.isNotEmpty() && frameHeader.find(fragment)?.range?.first == 0) {
        onResynchronized(source, existing.length, fragment.take(11))
        fragment
      } else {
        existing + fragment
      }
    val output = mutableListOf<String>()
    var buffer = stripped
    while (buffer.isNotEmpty()) {
      // A pending 1407 frame only waits for its first "LT"; header scanning and the tail length
      // cap do not apply to it.
      val sleepMarker = sleep1407Tails.remove(source)
      if (sleepMarker != null) {
        val combined = sleepMarker + buffer
        val end = combined.indexOf("LT")
        if (end >= 0) {
          output += combined.substring(0, end + 2)
          buffer = combined.substring(end + 2)
          continue
        }
        sleep1407Tails[source] = combined
        buffer = ""
        continue
      }
      // A lone "D" or "A" may be the first character of a split header, so it is kept as the tail.
      if (buffer == "D" || buffer == "A") {
        break
      }
      val isDcFrame = buffer.startsWith("DC")
      val isAbFrame = buffer.startsWith("AB")
      // Text that does not start with a known prefix is emitted whole as one item, never held.
      if (!isDcFrame && !isAbFrame) {
        output += buffer
        buffer = ""
        break
      }
      val frameEnd =
        if (isDcFrame) {
          buffer.indexOf("LT", startIndex = 2)
        } else {
          if (buffer.length < 8) {
            break
          }
          // Hex length at characters 6..8 counts payload characters; "0A" puts "BA" at index 18
          // and yields a 20-character frame.
          val payloadLength = buffer.substring(6, 8).toIntOrNull(16)
          if (payloadLength == null) {
            buffer.indexOf("BA", startIndex = 8)
          } else {
            val end = 8 + payloadLength
            if (buffer.length < end + 2) {
              break
            }
            if (buffer.substring(end, end + 2) == "BA") {
              end
            } else {
              // A length that does not land on "BA" falls back to the first "BA" after the header.
              buffer.indexOf("BA", startIndex = 8)
            }
          }
        }
      if (isDcFrame && !is1407SleepFrame(buffer)) {
        // A header found before this frame's "LT", or with no "LT" yet, means the unterminated
        // prefix is dropped and parsing restarts there.
        val nextCommand = frameHeader.find(buffer.substring(startIndex = 2))?.range?.first?.plus(2)
        if (nextCommand != null && (frameEnd < 0 || nextCommand < frameEnd)) {
          onResynchronized(source, nextCommand, buffer.substring(nextCommand).take(11))
          buffer = buffer.substring(nextCommand)
          continue
        }
      }
      if (frameEnd < 0 && isDcFrame && is1407SleepFrame(buffer)) {
        sleep1407Tails[source] = buffer
        buffer = ""
        continue
      }
      if (frameEnd < 0) {
        break
      }
      output += buffer.substring(0, frameEnd + 2)
      buffer = buffer.substring(frameEnd + 2)
    }
    // Tails longer than 64K characters are dropped without notice.
    if (buffer.isNotEmpty() && buffer.length <= MAX_TAIL_LENGTH) {
      tails[source] = buffer
    }
    return output
  }

  private fun is1407SleepFrame(frame: String): Boolean {
    // A frame counts as 1407 only if "1407" starts at index 2 to 14.
    val typeStart = frame.indexOf("1407", startIndex = 2)
    return typeStart in 2..14
  }

  private companion object {
    const val MAX_TAIL_LENGTH = 64 * 1024
  }
}
