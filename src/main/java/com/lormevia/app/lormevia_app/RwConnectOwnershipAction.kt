package com.lormevia.app.lormevia_app

/**
 * 用户主动连接的所有权动作。
 * START_NEW_SESSION: 开启新的连接 session。
 * JOIN_USER_SESSION: 并入已有的、由用户主动发起的 session。
 * TAKE_OVER_AUTOMATIC_SESSION: 接管已有的自动发起的 session。
 */
internal enum class RwConnectOwnershipAction {
    /**
     * resolveRwConnectOwnership picks these. Only a user-initiated request to the same target can
     * join or take over.
     */
    START_NEW_SESSION,
    JOIN_USER_SESSION,
    TAKE_OVER_AUTOMATIC_SESSION,
}
