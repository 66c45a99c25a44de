/*
 * Plays instrument notes from a SoundPool loaded with one raw sound per note, and pitches each one
 * by the ratio of its shifted frequency to its base frequency. Loading is asynchronous, so play
 * sounds nothing until every load completion has been counted. play also needs the pool and a
 * TunerPresenter, which applies temperament and concert pitch. Pausing releases the pool and
 * resuming reloads it for the current instrument. After each play, the completion listener is
 * called from a delayed post, not at the real end of playback.
 */
package pl.weldevo.simpleguitartuner.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;

public class SoundPoolPlayer extends AbstractSoundPlayer {

    private SoundPool soundPool;
    private int[] soundIds;
    private int loadedCount;
    private boolean loaded;
    private int streamId;
    private TunerPresenter noteListener;
    private MediaPlayer.OnCompletionListener completionListener;

    public SoundPoolPlayer(Context context) {
        super(context);
    }

    /**
     * Releases any previous pool first. Indexes in soundIds match note indexes, and the pool
     * allows up to 10 streams at once.
     */
    private void loadSounds(Instrument instrument) {
        releaseSounds();
        loadedCount = 0;
        loaded = false;
        final int noteCount = instrument.getNoteArrayList().size();
        soundIds = new int[noteCount];

        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        for (int noteIndex = 0; noteIndex < noteCount; noteIndex++) {

            soundIds[noteIndex] = soundPool.load(context, getRawResourceId(instrument, noteIndex), 1);

            // Each call replaces the listener on the same pool. Every load completion, whatever
            // its status, is counted against noteCount.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    onSoundLoaded(noteCount);
                }
            });
        }
    }

    private void releaseSounds() {
        if (soundPool != null && soundIds != null) {
            for (int soundId : soundIds) {
                soundPool.unload(soundId);
            }
            soundPool.release();
            soundPool = null;
            soundIds = null;
        }
    }

    @Override
    public boolean play(Instrument instrument, int noteIndex) {
        // Returns false without sounding anything while the pool is released, while sounds are
        // still loading, or while no presenter is set.
        if (soundPool == null) return false;
        if (!loaded) return false;
        if (noteListener == null) return false;

        Note note = instrument.getNote(noteIndex);
        noteListener.applyTemperamentAndConcertPitch(note);

        // For example, a base of 440 Hz shifted to 442 Hz gives a rate of about 1.0045. SoundPool
        // accepts rates from 0.5 to 2.0.
        float freqChange = (float) (note.getShiftedFrequencyInHz() / note.getBaseFrequencyInHz());
        streamId = soundPool.play(soundIds[noteIndex], 1, 1, 0, 0, freqChange);

        if (completionListener != null) {
            // new Handler() binds to the calling thread's looper, so the completion runs on that
            // thread after the delay and receives null as its MediaPlayer.
            new Handler().postDelayed(() -> {
                completionListener.onCompletion(null);
            }, getDelayMs());

        }

        return true;
    }

    public int getDelayMs() {
        if (isLongLengthSounds()){
        }

        return (int) (2.2f * 1000);
    }

    @Override
    public void onPause() {
        releaseSounds();
    }

    @Override
    public void onResume() {
        if (instrument != null)
            loadSounds(instrument);
    }

    @Override
    public void pause() {
        // Only the latest stream is paused, because streamId keeps just the id from the last play.
        if (soundPool != null)
            soundPool.pause(streamId);
    }

    @Override
    public void setInstrument(Instrument instrument) {
        super.setInstrument(instrument);
        loadSounds(instrument);
    }

    @Override
    public void setLongLengthSounds(boolean longLengthSounds) {
        super.setLongLengthSounds(longLengthSounds);
        // The pool holds the sounds of one length, so the other length is loaded in their place.
        if (instrument != null)
            loadSounds(instrument);
    }

    /**
     * loadSounds sets loadedCount back to zero before loading, so the count starts fresh for each
     * new pool.
     */
    private void onSoundLoaded(int noteCount) {
        loadedCount++;
        if (loadedCount >= noteCount)
            loaded = true;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setNoteListener(TunerPresenter noteListener) {
        this.noteListener = noteListener;
    }
}
