/*
 * Plays a note by instrument and index; setters choose the instrument and short or long files,
 * pause stops playback, and a completion listener learns when a sound ends.
 */
package pl.weldevo.simpleguitartuner.engine;

import android.media.MediaPlayer;

import pl.weldevo.simpleguitartuner.serialized.Instrument;

/**
 * Plays the recorded sounds of an instrument's notes.
 */
public interface SoundPlayer {

    void setInstrument(Instrument instrument);

    void setLongLengthSounds(boolean longLengthSounds);

    boolean play(Instrument instrument, int noteIndex);

    void pause();

    void onPause();

    void onResume();

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
}
