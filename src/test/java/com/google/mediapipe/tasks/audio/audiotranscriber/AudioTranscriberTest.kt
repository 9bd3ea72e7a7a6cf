/*
 * Checks how AudioTranscriberResult joins segment text and which defaults and failures the options
 * builder gives.
 */
package com.google.mediapipe.tasks.audio.audiotranscriber

import com.google.mediapipe.tasks.core.BaseOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The transcriber's Java-side rules; its native engine cannot be had. */
class AudioTranscriberTest {
    private fun segment(text: String) = AudioTranscriberResult.Segment.create(text, true, 0, 0)

    @Test
    fun getTextJoinsSegmentsWithOneSpaceAndSkipsEmptyOnes() {
        val result = AudioTranscriberResult.create(
            listOf(segment("hi "), segment("there"), segment(""), segment("friend"), segment(" now")), 0,
        )
        // Trace: hi and now lose their edge spaces, the empty segment adds nothing, and the rest
        // are joined by single spaces.
        assertEquals("hi there friend now", result.getText())
    }

    @Test
    fun optionsNeedAModelAndAPositiveSampleRate() {
        val options = AudioTranscriber.AudioTranscriberOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath("model.bin").build())
        assertEquals(16000, options.build().sampleRateHz())
        assertEquals(AudioTranscriber.ModelArchitecture.AUTO, options.build().modelArchitecture())
        // This call sets 0 on the shared builder, so it comes after the checks that need the
        // default 16000.
        assertThrows(IllegalArgumentException::class.java) { options.setSampleRateHz(0).build() }
        // A builder with no base options fails with IllegalStateException rather than
        // IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { AudioTranscriber.AudioTranscriberOptions.builder().build() }
    }
}
