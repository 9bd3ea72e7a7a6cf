/*
 * A connection is released only if this task opened it, the app is in the background and residency
 * is off.
 */
@file:JvmName("BackgroundBleChannelKt")

package com.lormevia.app.lormevia_app

fun shouldReleaseF01TaskConnection(
    taskStartedConnection: Boolean,
    appInForeground: Boolean,
    generalResidentPolicy: Boolean,
): Boolean = taskStartedConnection && !appInForeground && !generalResidentPolicy
