/*
 * Pure rules for the boot receiver: background sync needs both its flag and auto-start consent,
 * while the resident setting alone is enough to enable recovery.
 */
@file:JvmName("BackgroundAutoSyncSchedulerKt")

package com.lormevia.app.lormevia_app

fun shouldEnableBackgroundAutoSyncBootReceiver(
    enabled: Boolean,
    autoStartConsentAccepted: Boolean,
): Boolean = enabled && autoStartConsentAccepted

fun shouldEnableNativeRuntimeRecoveryReceiver(
    backgroundSyncEnabled: Boolean,
    autoStartConsentAccepted: Boolean,
    residentEnabled: Boolean,
): Boolean = residentEnabled ||
    shouldEnableBackgroundAutoSyncBootReceiver(backgroundSyncEnabled, autoStartConsentAccepted)
