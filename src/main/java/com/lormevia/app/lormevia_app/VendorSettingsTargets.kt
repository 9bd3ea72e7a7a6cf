package com.lormevia.app.lormevia_app

import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * The settings screens tried, in order, when the user is sent to turn Bluetooth on: the Bluetooth
 * screen, the wireless screen, this app's details (its nearby-devices permission), then Settings.
 */
object VendorSettingsTargets {
    fun bluetoothIntents(packageName: String): List<Intent> = listOf(
        Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
        Intent(Settings.ACTION_WIRELESS_SETTINGS),
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
        Intent(Settings.ACTION_SETTINGS),
    )
}
