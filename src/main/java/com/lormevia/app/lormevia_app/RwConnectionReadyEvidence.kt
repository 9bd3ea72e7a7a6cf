package com.lormevia.app.lormevia_app

/**
 * RW 连接就绪判定证据，由 RwConnectionReadyGateRules 汇总为布尔门禁。
 */
data class RwConnectionReadyEvidence(
    /** 传输层已连接。 */
    val transportConnected: Boolean,
    /** Android 系统 GATT 连接状态；null 表示未知。 */
    val systemGattConnected: Boolean?,
    /** SDK 报告的连接状态；null 表示未知。 */
    val sdkConnected: Boolean?,
    val batterySeen: Boolean,
    val firmwareSeen: Boolean,
    val functionMenuSeen: Boolean,
    /** 是否已收到普通业务数据。 */
    val businessDataSeen: Boolean,
)
