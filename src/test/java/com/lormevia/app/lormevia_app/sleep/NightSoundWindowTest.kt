/*
 * Checks NightSoundWindow's arithmetic on bed and wake minutes in a fixed UTC+8 zone: which night
 * an instant belongs to, where the next one starts, and which windows the constructor refuses.
 */
package com.lormevia.app.lormevia_app.sleep

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class NightSoundWindowTest {
    private val zone = ZoneId.of("Asia/Shanghai")
    private fun at(text: String) = Instant.parse(text)

    @Test
    fun aNightPastMidnightIsCurrentUntilItsWakeTime() {
        val window = NightSoundWindow(22 * 60, 6 * 60 + 30)
        // 01:00 local on 2 March belongs to the night that began on 1 March.
        val night = window.current(at("2024-03-01T17:00:00Z"), zone)!!
        // 14:00Z is 22:00 at UTC+8, the bed time of the night before.
        assertEquals(at("2024-03-01T14:00:00Z"), night.start)
        assertEquals(at("2024-03-01T22:30:00Z"), night.end)
        assertEquals(LocalDate.of(2024, 3, 2), night.wakeDay)
        // The end is exclusive: at exactly 06:30 local there is no current night.
        assertNull(window.current(at("2024-03-01T22:30:00Z"), zone))
        // Exactly at bed time the night has started, so the next start is tomorrow's.
        assertEquals(at("2024-03-02T14:00:00Z"), window.nextStart(at("2024-03-01T14:00:00Z"), zone))
        assertEquals(at("2024-03-01T14:00:00Z"), window.nextStart(at("2024-03-01T13:59:59Z"), zone))
    }

    @Test
    fun emptyOrOverTwelveHourWindowsAreRefused() {
        assertThrows(IllegalArgumentException::class.java) { NightSoundWindow(60, 60) }
        // 20:00 to 08:01 is 12 h 1 min, one minute over; 20:00 to 08:00 below is exactly 12 h and
        // accepted.
        assertThrows(IllegalArgumentException::class.java) { NightSoundWindow(20 * 60, 8 * 60 + 1) }
        assertThrows(IllegalArgumentException::class.java) { NightSoundWindow(-1, 60) }
        NightSoundWindow(20 * 60, 8 * 60)
    }
}
