/*
 * Runs PitchProcessor over a single buffer of synthetic sine wave and captures the one sample its
 * handler receives.
 */
package pl.weldevo.simpleguitartuner.pitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.weldevo.simpleguitartuner.audio.AudioEvent;

public class PitchProcessorTest {

    private PitchSample detect(double frequency, double level) {
        // 12288 samples at 44100 Hz last about 279 ms.
        float[] buffer = new float[12288];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (float) (level * Math.sin(2 * Math.PI * frequency * i / 44100));
        }
        PitchSample[] detected = new PitchSample[1];
        // The processor is built for the whole buffer, so the one process call gives exactly one
        // sample.
        new PitchProcessor(44100, buffer.length, 0.2f, (sample, event) -> detected[0] = sample).process(new AudioEvent(buffer, 250));
        return detected[0];
    }

    @Test
    public void detectsTheFrequencyAndLevelOfTones() {
        for (double frequency : new double[]{73.42, 110, 246.94, 659.26}) {
            PitchSample sample = detect(frequency, 0.5);
            // The tolerance is 0.2 %, for example ±0.22 Hz at 110 Hz.
            assertEquals(frequency, sample.getFrequency(), frequency * 0.002);
            // The amplitude is the RMS of the sine: 0.5/√2 ≈ 0.354.
            assertEquals(0.5 / Math.sqrt(2), sample.getAmplitude(), 0.01);
            assertTrue(sample.getClarity() > 0.9);
            assertEquals(250, sample.getTimestamp());
        }
    }

    @Test
    public void silenceHasNoPitch() {
        PitchSample sample = detect(110, 0);
        // A silent buffer gives a frequency below 20 Hz, which counts as no pitch.
        assertTrue(sample.getFrequency() < 20);
        assertEquals(0, sample.getAmplitude(), 0);
    }
}
