package com.meltelio.sdk.ble.keepfit.service.utils

import org.junit.Assert.assertNull
import org.junit.Test

class ServiceUtilKTest {
    @Test
    fun aRecordEndingInALengthOfOneHasNoName() {
        // Flags structure, then a final length byte of one whose type byte is missing.
        assertNull(ServiceUtilK.extractName(byteArrayOf(0x02, 0x01, 0x06, 0x01)))
    }
}
