/*
 * Outcome of enqueueing a 0502 command: accepted, or rejected with a reason.
 */
package com.lormevia.app.lormevia_app

sealed class F01Command0502EnqueueResult {
    data object Accepted : F01Command0502EnqueueResult()

    data class Rejected(val reason: String) : F01Command0502EnqueueResult()
}
