@file:JvmName("RwConnectOwnershipPolicyKt")

package com.lormevia.app.lormevia_app

/**
 * 纯决策：只回答“用户连接请求接管还是并联”，不执行任何 BLE 副作用。
 * 用户主动 + 同目标 + 已有活动 session：若旧 session 由用户主动发起 -> 并联；否则 -> 接管。
 * 其余情况（非用户主动、不同目标或无活动 session）一律开启新 session。
 */
internal fun resolveRwConnectOwnership(
    userInitiated: Boolean,
    sameTarget: Boolean,
    sessionActive: Boolean,
    activeSessionUserInitiated: Boolean,
): RwConnectOwnershipAction = when {
    // All three conditions are required. For example, a user request to a different target starts
    // a new session even while one is active.
    userInitiated && sameTarget && sessionActive ->
        if (activeSessionUserInitiated) {
            RwConnectOwnershipAction.JOIN_USER_SESSION
        } else {
            RwConnectOwnershipAction.TAKE_OVER_AUTOMATIC_SESSION
        }
    else -> RwConnectOwnershipAction.START_NEW_SESSION
}
