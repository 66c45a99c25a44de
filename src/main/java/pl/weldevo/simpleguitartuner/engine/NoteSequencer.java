/*
 * Plays an instrument's notes one after another through a SoundPlayer, sounding each note
 * repeatCount times before moving to the next and wrapping to the first note after the last. The
 * sound player's completion callback drives the loop, so a completion leads to playNext for as
 * long as playing stays true. counter is the shared position: selectNote rewrites it, and playNext
 * reads and advances it. setInstrument must run before any playback so that instrument and
 * repeatCount are set.
 */
package pl.weldevo.simpleguitartuner.engine;

import android.media.MediaPlayer;

import pl.weldevo.simpleguitartuner.serialized.ConcertPitch;
import pl.weldevo.simpleguitartuner.serialized.FlavoursConst;
import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleguitartuner.serialized.Temperament;

public class NoteSequencer implements NotePlayer, MediaPlayer.OnCompletionListener {

    private final SoundPlayer soundPlayer;
    private Instrument instrument;
    private boolean playing;
    private int counter;
    private int repeatCount;
    private NoteSelectionListener listener;
    private long lastCompletionTime;

    public NoteSequencer(SoundPlayer soundPlayer, NoteSelectionListener listener) {
        this.soundPlayer = soundPlayer;
        this.listener = listener;
        // Registering here means every completion the player reports re-enters onCompletion.
        soundPlayer.setOnCompletionListener(this);
    }

    private void playNote(int noteIndex) {
        soundPlayer.play(instrument, noteIndex);

        if (listener != null)
            listener.onNoteSelected(noteIndex, instrument.getNoteArrayList().get(noteIndex));

    }

    /**
     * With repeatCount 2 and 3 notes, counters 0 and 1 give note 0, counters 2 and 3 give note 1,
     * and counter 6 wraps to note 0. A single-note instrument leaves counter unchanged and replays
     * that note.
     */
    private void playNext() {
        final int noteCount = instrument.getNoteArrayList().size();
        int noteIndex = (counter / repeatCount) % noteCount;

        if (noteCount == 1) {
            playNote(noteIndex);
        } else {
            playNote(noteIndex);
            counter++;
        }
    }

    private void resumePlayback() {
        playNext();
    }

    private void startPlayback() {
        playing = true;
        playNext();
    }

    private void stopPlayback() {
        playing = false;
        soundPlayer.pause();
    }

    public boolean toggle() {
        if (playing) {
            stopPlayback();
        } else {
            startPlayback();
        }
        return playing;
    }

    @Override
    public void setNote(Note note) {
    }

    @Override
    public void setTemperament(Temperament temperament) {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A completion closer than 2200 ms to the last accepted one is dropped. This is the same
        // span that SoundPoolPlayer.getDelayMs waits before it reports a completion.
        if (playing && System.currentTimeMillis() - this.lastCompletionTime >= 2200){
            this.lastCompletionTime = System.currentTimeMillis();
            playNext();
        }
    }

    @Override
    public void onPause() {
        soundPlayer.onPause();
        playing = false;
    }

    @Override
    public void onResume() {
        // onPause clears playing, so after a pause this takes the else branch and only reloads the
        // player's sounds.
        if (playing) {
            resumePlayback();
        } else {
            soundPlayer.onResume();
        }
    }

    public void stop() {
        if (playing) {
            stopPlayback();
        }
    }

    @Override
    public void selectNote(int noteIndex) {
        // For example, with a repeat count of 2, note 3 gives counter 6, which playNext reads as
        // note 3.
        counter = noteIndex * repeatCount;
        // While playing, playNext sounds the chosen note and advances counter past its start.
        // While stopped, the note is sounded once and counter stays at its start.
        if (playing) {
            playNext();
        } else {
            playNote(noteIndex);
        }
    }

    @Override
    public void setConcertPitch(ConcertPitch concertPitch) {
    }

    @Override
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
        repeatCount = FlavoursConst.getPlayEachSoundManagerRepeatsCount(instrument);
        soundPlayer.setInstrument(instrument);
    }

    @Override
    public void setLongLengthSounds(boolean longLengthSounds) {
        soundPlayer.setLongLengthSounds(longLengthSounds);
    }

    public void setListener(NoteSelectionListener noteListener) {
        this.listener = noteListener;
    }


}
