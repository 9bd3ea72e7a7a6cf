/*
 * App-local subclass of the SDK BLE service that Sr09SdkClient binds to.
 */
package com.lormevia.app.lormevia_app.sr09

import com.meltelio.sdk.ble.keepfit.service.BluetoothLeService

class Sr09VendorBleService : BluetoothLeService()
