/*
 * The actions a sync step can choose: start an attempt, reconnect, ignore, complete or fail.
 */
package com.lormevia.app.lormevia_app.sy02

sealed interface Sy02SyncAction {
  data class StartSync(val attempt: Int) : Sy02SyncAction
  data class Reconnect(val reason: String) : Sy02SyncAction
  data object Ignore : Sy02SyncAction
  data object Complete : Sy02SyncAction
  data class Fail(val reason: String) : Sy02SyncAction
}
