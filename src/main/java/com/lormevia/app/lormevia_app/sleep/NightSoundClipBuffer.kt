/*
 * Keeps the last ten seconds of samples in a ring buffer and cuts one pending clip of up to three
 * seconds on either side of a center sample index. take returns the clip once the end has arrived,
 * or earlier when allowPartial is set.
 */
package com.lormevia.app.lormevia_app.sleep

internal class NightSoundClipBuffer(private val rate: Int = 16_000) {
  data class Request(
    val eventId: String,
    val from: Long,
    val to: Long,
  )

  private val samples = ShortArray(rate * 10)
  private var count = 0
  var total = 0L
    private set
  var pending: Request? = null
    private set

  fun append(sample: Short) {
    samples[(total % samples.size).toInt()] = sample
    total++
    count = count.coerceAtMost(samples.size - 1) + 1
  }

  fun request(eventId: String, center: Long) {
    // A second request is ignored while one is pending. With total 200000, count 160000 and center
    // 190000, the clip runs from 142000 to 238000.
    if (pending == null) pending = Request(eventId, maxOf(total - count, center - rate * 3), center + rate * 3)
  }

  fun cancel() {
    pending = null
  }

  fun reset() {
    samples.fill(0.toShort())
    total = 0
    count = 0
    pending = null
  }

  fun take(allowPartial: Boolean = false): Pair<String, ShortArray>? {
    val request = pending ?: return null
    if (total < request.to && !allowPartial) return null
    pending = null
    val from = maxOf(request.from, total - count)
    val end = minOf(request.to, total)
    val length = end - from
    // pending is already cleared, so a clip shorter than one second is dropped for good.
    if (length < rate || end <= from) return null
    return request.eventId to ShortArray(length.toInt()) { samples[((from + it) % samples.size).toInt()] }
  }
}
