/*
 * Runs an OTA check against a loopback HTTP server. The stored OTA JSON for product P1 points at
 * /fw.bin and carries the MD5 of its body, while a file with other contents already sits where the
 * firmware is saved. The test waits for full progress through the callback and then expects the
 * file to hold the downloaded bytes.
 */
package com.meltelio.sdk.ble.keepfit.service

import com.lormevia.app.lormevia_app.LoopbackHttpServer
import com.meltelio.sdk.ble.keepfit.aidl.IServiceCallback
import com.meltelio.sdk.ble.keepfit.service.utils.PreferenceHelper
import java.io.File
import java.lang.reflect.Proxy
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtaTest {
    @Test
    fun anOlderFirmwareFileOnDiskIsReplacedByTheNewDownload() {
        LoopbackHttpServer().use { server ->
            server.answer("/fw.bin", 200, "new firmware", "application/octet-stream")
            // The MD5 is written as lowercase hex, two digits per byte, the form the md5 field in
            // the JSON holds.
            val md5 = MessageDigest.getInstance("MD5").digest("new firmware".toByteArray()).joinToString("") { "%02x".format(it) }
            // The service is built but not created, so PreferenceHelper is set up by hand before
            // the OTA preferences are written.
            val service = Robolectric.buildService(BluetoothLeService::class.java).get()
            PreferenceHelper.init(service)
            PreferenceHelper.put("OTA_JSON" + "P1", """{"updateInfo":{"expire":24,"updateMode":"all","versionCode":"000000000002","fwUrl":"${server.baseUrl}/fw.bin","md5":"$md5"}}""")
            PreferenceHelper.put("OTA_TIME" + "P1", System.currentTimeMillis())
            val file = File(service.getExternalFilesDir(ServiceConstants.OTA_DIR), "P1" + ServiceConstants.OTA_FILE_SUFFIX)
            file.parentFile!!.mkdirs()
            file.writeText("old firmware")
            val progress = LinkedBlockingQueue<Int>()
            // A dynamic proxy implements IServiceCallback; it records only onGetOtaUpdate progress
            // values other than PROGRESS_NONE and returns null for every call.
            service.serviceCallback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IServiceCallback::class.java)) { _, method, args ->
                if (method.name == "onGetOtaUpdate" && args[1] != Ota.PROGRESS_NONE) progress.add(args[1] as Int)
                null
            } as IServiceCallback
            val ota = Ota(service)
            ota.mOtaStarted = true

            ota.checkOtaInfo("AABBCCDDEEFF", "P1", 1)

            // poll waits up to 10 s because the download answers on another thread; a timeout
            // gives null and fails the equality.
            assertEquals(Ota.PROGRESS_FULL, progress.poll(10, TimeUnit.SECONDS))
            assertEquals("new firmware", file.readText())
        }
    }
}
