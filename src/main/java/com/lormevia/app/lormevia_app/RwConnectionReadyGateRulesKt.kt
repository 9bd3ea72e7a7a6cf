/*
 * Reduces RwConnectionReadyEvidence to one open or closed decision. An unknown (null) GATT or SDK
 * state keeps the gate closed, as do connections without any device evidence.
 */
@file:JvmName("RwConnectionReadyGateRulesKt")

package com.lormevia.app.lormevia_app

/**
 * RW 连接就绪的统一纯函数门禁：传输、系统 GATT 与 SDK 均确认已连接，且至少收到一项设备证据。
 */
internal fun shouldOpenRwConnectionReadyGate(evidence: RwConnectionReadyEvidence): Boolean {
    if (!evidence.transportConnected || evidence.systemGattConnected != true || evidence.sdkConnected != true) {
        return false
    }
    return evidence.batterySeen ||
        evidence.firmwareSeen ||
        evidence.functionMenuSeen ||
        evidence.businessDataSeen
}
