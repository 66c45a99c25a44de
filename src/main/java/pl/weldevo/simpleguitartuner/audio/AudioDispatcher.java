/*
 * Runs on a recording thread. It reads 16-bit samples from an already started AudioRecord into a
 * sliding window, scales each window to floats and passes it as an AudioEvent to every processor
 * in turn. Add processors before run() starts, because it iterates the list.
 */
package pl.weldevo.simpleguitartuner.audio;

import android.media.AudioRecord;

import java.util.ArrayList;

import pl.weldevo.simpleguitartuner.pitch.PitchProcessor;

/**
 * Reads the recorder into buffers of bufferSize samples that advance by bufferSize - overlap, and
 * hands each to the processors until stop().
 */
public class AudioDispatcher implements Runnable {

    private final AudioRecord record;
    private final int bufferSize;
    private final int overlap;
    private final ArrayList<PitchProcessor> processors = new ArrayList<>();
    /**
     * Volatile, so a stop() called from another thread is seen by the loop in run().
     */
    private volatile boolean running = true;

    AudioDispatcher(AudioRecord record, int bufferSize, int overlap) {
        this.record = record;
        this.bufferSize = bufferSize;
        this.overlap = overlap;
    }

    public void addProcessor(PitchProcessor processor) {
        processors.add(processor);
    }

    @Override
    public void run() {
        short[] samples = new short[bufferSize];
        // Example: bufferSize 2048 and overlap 1024 give step 1024, so each event holds the last
        // 1024 samples of the previous one followed by 1024 new ones.
        int step = bufferSize - overlap;
        int read = record.read(samples, 0, bufferSize);
        while (running && read > 0) {
            // A new array each time, so an event already handed out is never overwritten.
            float[] buffer = new float[bufferSize];
            for (int i = 0; i < bufferSize; i++) {
                // Dividing by 32768 maps the short range -32768..32767 onto -1 to just under 1.
                buffer[i] = samples[i] / 32768f;
            }
            AudioEvent event = new AudioEvent(buffer, System.currentTimeMillis());
            for (PitchProcessor processor : processors) {
                processor.process(event);
            }
            System.arraycopy(samples, step, samples, 0, overlap);
            read = record.read(samples, overlap, step);
        }
        record.stop();
        record.release();
    }

    public void stop() {
        running = false;
    }
}
