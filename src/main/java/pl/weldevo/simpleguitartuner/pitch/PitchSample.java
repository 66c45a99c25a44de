/*
 * A value passed from the pitch processor through PitchListener, and the type a PitchFilter takes;
 * only its amplitude can change after construction.
 */
package pl.weldevo.simpleguitartuner.pitch;

/**
 * One detected pitch: frequency in Hz (below 20 when there is none), amplitude on a 0-1
 * full-scale range, clarity (the detector's confidence, 0-1) and timestamp in ms.
 */
public class PitchSample implements Cloneable {

    private final float frequency;
    /**
     * Not final, unlike the others, so setAmplitude can change it, for instance on a clone,
     * without touching the original.
     */
    private float amplitude;
    private final float clarity;
    private final long timestamp;

    /**
     * The empty sample.
     */
    public PitchSample() {
        // All four values are zero, so the frequency reads as no pitch.
        this(0, 0, 0, 0);
    }

    public PitchSample(float frequency, float amplitude, float clarity, long timestamp) {
        this.frequency = frequency;
        this.amplitude = amplitude;
        this.clarity = clarity;
        this.timestamp = timestamp;
    }

    public float getFrequency() {
        return frequency;
    }

    public float getAmplitude() {
        return amplitude;
    }

    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }

    public float getClarity() {
        return clarity;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public PitchSample clone() {
        // Every field is a primitive, so the copy shares nothing with the original; the catch
        // can't be reached because the class is Cloneable.
        try {
            return (PitchSample) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
