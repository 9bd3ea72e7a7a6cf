/*
 * Turns a string into its SHA-256 digest as 64 lowercase hex characters, two per byte.
 */
@file:JvmName("BloodPressureReminderPolicyKt")

package com.lormevia.app.lormevia_app

import java.security.MessageDigest

fun bloodPressureReminderHash(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
