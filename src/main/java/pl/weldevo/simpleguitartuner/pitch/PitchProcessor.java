/*
 * Takes each window from the dispatcher, computes its YIN difference curve, picks the period from
 * it and reports that with the window's RMS amplitude. It reports one sample for every window;
 * when no lag dips below the threshold, the frequency is -1 and the clarity 0. The difference
 * array is reused between calls, so process must not run on two windows at once.
 */
package pl.weldevo.simpleguitartuner.pitch;

import pl.weldevo.simpleguitartuner.audio.AudioEvent;

/**
 * Detects the pitch of each buffer with the YIN algorithm: the lag where the cumulative mean
 * normalized difference first dips below the threshold gives the period.
 */
public class PitchProcessor {

    private final float sampleRate;
    private final float threshold;
    private final PitchListener listener;
    private final float[] difference;

    public PitchProcessor(float sampleRate, int bufferSize, float threshold, PitchListener listener) {
        this.sampleRate = sampleRate;
        this.threshold = threshold;
        this.listener = listener;
        // Half the buffer, so buffer[i + tau] stays in bounds. For example, 2048 samples at 44100
        // Hz allow lags 2 to 1022, which covers frequencies from about 43 Hz up.
        this.difference = new float[bufferSize / 2];
    }

    public void process(AudioEvent event) {
        float[] buffer = event.getFloatBuffer();
        int size = difference.length;

        float power = 0;
        for (float value : buffer) {
            power += value * value;
        }

        // Difference function, then each lag divided by the mean of the lags up to it.
        difference[0] = 1;
        float sum = 0;
        for (int tau = 1; tau < size; tau++) {
            float d = 0;
            for (int i = 0; i < size; i++) {
                float delta = buffer[i] - buffer[i + tau];
                d += delta * delta;
            }
            sum += d;
            // A silent window keeps sum at 0 and every value at 1, so nothing dips below the
            // threshold.
            difference[tau] = sum == 0 ? 1 : d * tau / sum;
        }

        float frequency = -1;
        float clarity = 0;
        for (int tau = 2; tau < size - 1; tau++) {
            if (difference[tau] < threshold) {
                // Walk down to the local minimum; stopping at size - 2 keeps tau + 1 inside the
                // array for the parabola.
                while (tau + 2 < size && difference[tau + 1] < difference[tau]) {
                    tau++;
                }
                // A parabola through the minimum and its neighbours refines the period.
                float before = difference[tau - 1], at = difference[tau], after = difference[tau + 1];
                float denominator = before + after - 2 * at;
                // Example: before 0.3, at 0.1 and after 0.2 give denominator 0.3 and shift about
                // 0.167, so tau 400 at 44100 Hz gives about 110.20 Hz instead of 110.25.
                float shift = denominator == 0 ? 0 : (before - after) / (2 * denominator);
                frequency = sampleRate / (tau + shift);
                clarity = 1 - at;
                break;
            }
        }

        float amplitude = (float) Math.sqrt(power / buffer.length);
        listener.onPitchDetected(new PitchSample(frequency, amplitude, clarity, event.getTimeStamp()), event);
    }
}
