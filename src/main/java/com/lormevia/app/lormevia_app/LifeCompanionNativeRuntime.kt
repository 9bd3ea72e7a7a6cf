package com.lormevia.app.lormevia_app

/**
 * The companion runtime runs only when both the account flag and the command flag are on.
 */
internal fun companionRuntimeEnabled(
    accountEnabled: Boolean,
    companionCommandsEnabled: Boolean,
): Boolean = accountEnabled && companionCommandsEnabled
