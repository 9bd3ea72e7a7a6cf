package com.lormevia.app.lormevia_app.sleep

import org.junit.Assert.assertEquals
import org.junit.Test

class NightSoundEventDetectorTest {
    private val pcm = ShortArray(1_600) { if (it % 2 == 0) 3_000 else -3_000 }
    private fun scores(snore: Float, speech: Float = 0f) =
        NightSoundFrameScores.fromCategories(mapOf("Snoring" to snore, "Speech" to speech), pcm)

    /** Frames every 480 ms, each 975 ms long, ending at [ends]. */
    private fun NightSoundEventDetector.feed(vararg frames: Pair<Long, NightSoundFrameScores>) =
        frames.flatMap { (end, score) -> observe(end - 975, end, score) }

    @Test
    fun threeStrongFramesOverNineHundredSixtyMillisecondsMakeOneRangeEmittedOnce() {
        val detector = NightSoundEventDetector()
        assertEquals(emptyList<SoundRange>(), detector.feed(1_000L to scores(0.9f), 1_480L to scores(0.9f)))
        assertEquals(listOf(SoundRange(25, 1_960)), detector.feed(1_960L to scores(0.9f)))
        // The next frame adds only the time after what was emitted.
        assertEquals(listOf(SoundRange(1_960, 2_440)), detector.feed(2_440L to scores(0.9f)))
    }

    @Test
    fun weakSpeechOrBrokenStreaksEmitNothing() {
        // Every frame passes the 0.75 threshold but none reaches 0.85.
        assertEquals(emptyList<SoundRange>(), NightSoundEventDetector().feed(
            1_000L to scores(0.8f), 1_480L to scores(0.8f), 1_960L to scores(0.8f),
        ))
        // A speech frame clears the streak.
        assertEquals(emptyList<SoundRange>(), NightSoundEventDetector().feed(
            1_000L to scores(0.9f), 1_480L to scores(0.9f, speech = 0.5f), 1_960L to scores(0.9f), 2_440L to scores(0.9f),
        ))
        // More than 1200 ms between frames resets it.
        assertEquals(emptyList<SoundRange>(), NightSoundEventDetector().feed(
            1_000L to scores(0.9f), 1_480L to scores(0.9f), 2_700L to scores(0.9f), 3_180L to scores(0.9f),
        ))
        // A silent frame is not usable.
        assertEquals(emptyList<SoundRange>(), NightSoundEventDetector().feed(
            1_000L to scores(0.9f), 1_480L to scores(0.9f),
            1_960L to NightSoundFrameScores.fromCategories(mapOf("Snoring" to 0.9f), ShortArray(1_600)),
        ))
    }
}
