/*
 * Holds items in insertion order in a private copy of the constructor collection. Items leave only
 * by acknowledgement, either of the head alone or of the first match anywhere, and each call
 * removes at most one item.
 */
package com.lormevia.app.lormevia_app

class FifoEventQueue<T>(items: Collection<T> = emptyList()) {
  private val items = items.toMutableList()

  fun enqueue(item: T): Boolean = items.add(item)

  fun peek(): T? = items.firstOrNull()

  fun acknowledgeHead(matches: (T) -> Boolean): Boolean {
    val head = items.firstOrNull() ?: return false
    if (!matches(head)) return false
    items.removeAt(0)
    return true
  }

  fun acknowledgeFirst(matches: (T) -> Boolean): Boolean {
    val index = items.indexOfFirst(matches)
    if (index < 0) return false
    items.removeAt(index)
    return true
  }

  fun snapshot(): List<T> = items.toList()
}
