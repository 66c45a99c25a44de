/*
 * Checks PitchTracker's filtering by feeding it samples through addSample, all with clarity 0.9,
 * and reading getFrequency.
 */
package pl.weldevo.simpleguitartuner.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pl.weldevo.simpleguitartuner.pitch.PitchSample;

public class PitchTrackerTest {

    private final PitchTracker tracker = new PitchTracker();

    private void add(float frequency, float amplitude, long timestamp) {
        tracker.addSample(new PitchSample(frequency, amplitude, 0.9f, timestamp));
    }

    @Test
    public void dropsQuietAndLowSamples() {
        // Amplitude 0.1 is too quiet and 15 Hz too low, so nothing is taken; 0.11 at 110 Hz is
        // accepted.
        add(110, 0.1f, 0);
        add(15, 0.9f, 0);
        assertEquals(0, tracker.getFrequency(), 0);
        add(110, 0.11f, 0);
        assertEquals(110, tracker.getFrequency(), 0);
    }

    @Test
    public void firstSamplesTakeTheLoudest() {
        // Among the first samples the loudest, 111 Hz at 0.9, wins over the ones before and after
        // it.
        add(110, 0.5f, 0);
        add(111, 0.9f, 100);
        add(109, 0.3f, 200);
        assertEquals(111, tracker.getFrequency(), 0);
    }

    @Test
    public void octaveJumpsOnlyAfterTheNoteHeld() {
        // Half a second of 110 Hz followed by a second of louder 220 Hz still gives 110; only the
        // 220 Hz sample at 2000 ms switches the result.
        for (int t = 0; t < 500; t += 100) add(110, 0.5f, t);
        for (int t = 500; t < 1500; t += 100) add(220, 0.9f, t);
        assertEquals(110, tracker.getFrequency(), 0);
        add(220, 0.9f, 2000);
        assertEquals(220, tracker.getFrequency(), 0);
    }
}
