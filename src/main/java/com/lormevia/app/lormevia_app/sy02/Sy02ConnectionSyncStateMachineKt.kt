/*
 * Two pure checks: whether a callback belongs to the live, unfinished attempt, and whether a sync
 * finish may be accepted.
 */
@file:JvmName("Sy02ConnectionSyncStateMachineKt")

package com.lormevia.app.lormevia_app.sy02

fun isCurrentSy02SyncAttempt(
    callbackSession: Int,
    currentSession: Int,
    callbackToken: Int,
    currentToken: Int,
    active: Boolean,
    terminalSent: Boolean,
): Boolean = active && !terminalSent && callbackSession == currentSession && callbackToken == currentToken

/**
 * An empty expected set always passes; when nothing was seen, progress must reach at least 100.
 */
fun shouldAcceptSy02SyncFinish(
    progress: Int,
    expectedCallbacks: Set<String>,
    seenCallbacks: Set<String>,
): Boolean = seenCallbacks.containsAll(expectedCallbacks) || (progress >= 100 && seenCallbacks.isEmpty())
