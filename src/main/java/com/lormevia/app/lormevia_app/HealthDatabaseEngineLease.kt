package com.lormevia.app.lormevia_app

/**
 * Ledger of the connection handles claimed for the shared health database.
 * Once detached, no further handle can be claimed.
 */
internal class HealthDatabaseEngineLease {
  private val handles = linkedSetOf<Int>()
  private var detached = false

  @Synchronized
  fun claim(id: Int): Boolean {
    if (detached) return false
    handles.add(id)
    return true
  }

  @Synchronized fun forget(id: Int) { handles.remove(id) }
  @Synchronized fun owns(id: Int) = id in handles

  @Synchronized
  fun releaseHandles(): List<Int> {
    val values = handles.toList()
    handles.clear()
    return values
  }

  /**
   * Detaching is permanent: every later claim returns false. It returns the handles still held.
   */
  @Synchronized
  fun detach(): List<Int> {
    detached = true
    return releaseHandles()
  }

  companion object {
    /**
     * Only the file name is compared, so this database matches in any directory. Backslashes are
     * treated as separators.
     */
    fun ownsPath(path: String?): Boolean =
      path?.replace('\\', '/')?.substringAfterLast('/') == "health_history_v1.db"
  }
}
