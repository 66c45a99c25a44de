/*
 * Carries one window of samples from the dispatcher to the pitch processor; the array is kept as
 * given, not copied, so both share it.
 */
package pl.weldevo.simpleguitartuner.audio;

/**
 * One buffer of the microphone's samples, from -1 to 1, and the time it was read in ms.
 */
public class AudioEvent {

    private final float[] floatBuffer;
    private final long timeStamp;

    public AudioEvent(float[] floatBuffer, long timeStamp) {
        this.floatBuffer = floatBuffer;
        this.timeStamp = timeStamp;
    }

    public float[] getFloatBuffer() {
        return floatBuffer;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
