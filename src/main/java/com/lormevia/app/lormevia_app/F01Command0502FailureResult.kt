/*
 * Outcome of reporting a failed 0502 request: retry allowed or exhausted, each with its ticket, or
 * ignored with nothing attached.
 */
package com.lormevia.app.lormevia_app

internal sealed class F01Command0502FailureResult {
    data class RetryAllowed(
        val ticket: F01Command0502Ticket,
    ) : F01Command0502FailureResult()

    data class Exhausted(
        val ticket: F01Command0502Ticket,
    ) : F01Command0502FailureResult()

    data object Ignored : F01Command0502FailureResult()
}
