/*
 * Builds a dispatcher around a mono 16-bit microphone recorder that is already recording.
 */
package pl.weldevo.simpleguitartuner.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioDispatcherFactory {

    /**
     * Opens the microphone, mono 16-bit PCM, and starts recording. AudioRecord throws when the
     * microphone can't start.
     */
    public static AudioDispatcher createFromMicrophone(int sampleRate, int bufferSize, int overlap) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The recorder's size is in bytes, so bufferSize * 2 holds one full window of 2-byte
        // samples: 2048 samples need 4096 bytes, unless the device minimum is larger.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, bufferSize * 2));
        record.startRecording();
        return new AudioDispatcher(record, bufferSize, overlap);
    }
}
