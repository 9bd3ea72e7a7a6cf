/*
 * Two timeout outcomes: RETRY_0405, or finishing with no data.
 */
package com.lormevia.app.lormevia_app

internal enum class F01Sleep0405TimeoutAction {
    RETRY_0405,
    FINISH_NO_DATA
}
