/*
 * Connects microphone pitch detection, the tuner display and note playback to the shared tuner
 * settings. startAutoDetection runs an audio dispatcher on its own thread, and each detected pitch
 * goes through the PitchFilter. A changed, in-range result is posted to the main thread, where
 * AUTO mode switches the current note when the frequency falls outside it. Settings changes arrive
 * through the TunerSettingListener methods, go on to the note player and to an optional outside
 * listener, re-apply the current note and are saved. Every note shown or played first gets the
 * current temperament and concert pitch.
 */
package pl.weldevo.simpleguitartuner.engine;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;

import pl.weldevo.simpleguitartuner.audio.AudioDispatcher;
import pl.weldevo.simpleguitartuner.audio.AudioDispatcherFactory;
import pl.weldevo.simpleguitartuner.audio.AudioEvent;
import pl.weldevo.simpleguitartuner.pitch.PitchListener;
import pl.weldevo.simpleguitartuner.pitch.PitchProcessor;
import pl.weldevo.simpleguitartuner.pitch.PitchSample;
import pl.weldevo.simpleguitartuner.serialized.ConcertPitch;
import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleguitartuner.serialized.Temperament;

public class TunerPresenter extends TunerBaseController implements PitchListener, TunerSettingListener, Lifecycle {

    public enum TunerMode {
        AUTO, MANUAL, PLAY, OFF
    }

    /**
     * Bound to the main looper, so work posted from the audio thread runs on the UI thread.
     */
    private final Handler handler;
    private final PitchFilter pitchFilter;

    private TunerDisplayListener tunerView;
    private TunerSettingListener settingsListener;
    private NotePlayer notePlayer;

    /**
     * Written on the audio thread in onPitchDetected, and compared with each new filter result so
     * that tiny changes are dropped.
     */
    private float lastFrequency;
    private AudioDispatcher dispatcher;

    private TunerMode mode;
    private Note currentNote;

    public TunerPresenter(Context context, PitchFilter filter, NotePlayer notePlayer) {
        super(context);
        // Calls the base version, which registers this presenter with the settings. The override
        // below only stores the outside listener that changes are forwarded to.
        super.setSettingListener(this);
        this.pitchFilter = filter;
        this.notePlayer = notePlayer;
        mode = TunerMode.OFF;
        handler = new Handler(context.getMainLooper());

        // MIDI note 69 is A4
        setCurrentNote(Note.createNoteFromMidiId(69));
        // Pushes the saved instrument and sound length to the player. settingsListener is still
        // null at this point, so only the player gets them.
        applyInstrumentSettings();

    }

    private AudioDispatcher startDispatcher(int samples, int overlap, float factor, PitchListener listener)
            throws IllegalStateException, IllegalArgumentException, Error {

        int sampleRate = findSupportedSampleRate();
        AudioDispatcher dispatcher = AudioDispatcherFactory.createFromMicrophone(sampleRate, samples, overlap);
        dispatcher.addProcessor(new PitchProcessor(sampleRate, samples, factor, listener));
        // The dispatcher runs on its own thread, so PitchListener callbacks arrive off the main
        // thread.
        new Thread(dispatcher, "Audio Dispatcher").start();
        return dispatcher;
    }

    private boolean isFrequencyChanged(float frequency) {
        // For example, a move from 440.00 to 440.01 Hz is ignored, while a move from 440.00 to
        // 440.02 Hz counts as a change.
        return Math.abs(frequency - lastFrequency) > 0.015f;
    }

    private boolean isOutOfNote(float frequency) {
        return currentNote == null || !currentNote.containsFrequency(frequency);
    }

    private void onFrequencyDetected(float frequency) {
        if (mode == TunerMode.AUTO && isOutOfNote(frequency)) {
            setCurrentNote(Note.createFromFrequencyInHz(frequency, getSettings().getConcertPitch()));
        }
        notifyFrequency(frequency);
    }

    /**
     * getMinBufferSize returns a negative error code for unsupported settings, so the first rate
     * with a positive size is chosen. 44100 is used when no rate qualifies.
     */
    private int findSupportedSampleRate() {
        int[] sampleRates = {44100, 48000, 22050, 16000, 11025};

        for (int sampleRate : sampleRates) {
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize > 0) {
                return sampleRate;
            }
        }
        return 44100;
    }

    private void applyInstrumentSettings() {
        notePlayer.setInstrument(getSettings().getInstrument());
        notePlayer.setLongLengthSounds(getSettings().isLongLengthSounds());
        if (settingsListener != null) {
            settingsListener.setInstrument(getSettings().getInstrument());
            settingsListener.setLongLengthSounds(getSettings().isLongLengthSounds());
        }
    }

    private void stopDispatcher() {
        if (dispatcher != null) {
            dispatcher.stop();
            dispatcher = null;
        }
    }

    public TunerMode getMode() {
        return mode;
    }

    public boolean isActive() {
        return mode != TunerMode.OFF;
    }

    public boolean hasSingleNote() {
        return getSettings().getInstrument().getNoteArrayList().size() == 1;
    }

    /**
     * Does nothing while a dispatcher is still running, because startAutoDetection starts one only
     * when none exists.
     */
    public void restartAutoDetection() {
        if (mode != TunerMode.OFF) {
            startAutoDetection();
        }
    }

    public void releaseAudio() {
        stopDispatcher();
    }

    public void startAutoDetection() throws IllegalStateException {
        if (dispatcher == null) {
            try {
                pitchFilter.reset();
                // Uses frames of 12288 samples with an overlap of 8192 samples. The 0.2 factor
                // goes to PitchProcessor unchanged.
                dispatcher = startDispatcher(12 * 1024, 8 * 1024, 0.2f, this);
                // mode becomes AUTO only after the dispatcher has started, so a failed start
                // leaves the mode as it was.
                mode = TunerMode.AUTO;
            } catch (Exception ex) {
                throw new IllegalStateException("Initialization error AudioRecord from Microphone");
            } catch (Error ex) {
                throw new IllegalStateException("Initialization error AudioRecord from Microphone");
            }
        }
    }

    public void stopAutoDetection() {
        stopDispatcher();
        mode = TunerMode.OFF;
    }

    public void onPause() {
        notePlayer.onPause();
    }

    public void onResume() {
        notePlayer.onResume();
    }

    private void setCurrentNote(Note note) {
        currentNote = note;
        // The note is tuned before it is shown or given to the player, so the view gets the
        // shifted frequency and the range bounds.
        applyTemperamentAndConcertPitch(note);

        if (tunerView != null) {

            tunerView.onNoteChanged(note.getMinFrequencyInNoteRange(), note.getShiftedFrequencyInHz(), note.getMaxFrequencyInNoteRange(),
                    note.getFullNoteName(getSettings().getNoteNaming()), note);

            if (mode == TunerMode.PLAY) {
                tunerView.onFrequencyChanged(note.getShiftedFrequencyInHz());
            }
        }

        notePlayer.setNote(note);
    }

    private void notifyFrequency(float frequency) {
        if (tunerView != null) {
            tunerView.onFrequencyChanged(frequency);
        }
    }

    /**
     * Temperament is applied before concert pitch. SoundPoolPlayer also calls this before it
     * computes its playback rate.
     */
    public void applyTemperamentAndConcertPitch(Note note) {
        if (note != null) {
            getSettings().getTemperament().setTemperamentOnNote(note);
            getSettings().getConcertPitch().applyConcertPitchOnNote(note);
        }
    }

    private void selectNoteAt(int index) {
        Note note = getSettings().getInstrument().getNote(index);
        if (note != null) {
            setCurrentNote(note);
        }
    }

    @Override
    public void onPitchDetected(PitchSample pitch, AudioEvent event) {
        pitchFilter.addSample(pitch);
        float frequency = pitchFilter.getFrequency();

        // Uses the filter's best estimate, not the raw sample, and posts it only when it is within
        // Note's range and has changed from the last posted value.
        if (Note.isInFrequencyRange(frequency)) {
            if (isFrequencyChanged(frequency)) {
                lastFrequency = frequency;
                handler.post(() -> onFrequencyDetected(frequency));
            }
        }
    }



    public double getShiftInCents() {
        return getSettings().getConcertPitch().getShiftInCents();
    }

    public void setTunerView(TunerDisplayListener tunerView) {
        this.tunerView = tunerView;
    }

    @Override
    public void setInstrument(Instrument instrument) {
        notePlayer.setInstrument(instrument);
        if (settingsListener != null) {
            settingsListener.setInstrument(instrument);
        }
        // Switching instrument moves the current note to the instrument's first note, then saves.
        selectNoteAt(0);
        saveSettings();
    }

    @Override
    public void setTemperament(Temperament temperament) {
        if (settingsListener != null) {
            settingsListener.setTemperament(temperament);
        }
        // Re-setting the current note applies the new temperament to it and refreshes the view.
        if (currentNote != null) {
            setCurrentNote(currentNote);
        }
        saveSettings();
    }

    @Override
    public void setConcertPitch(ConcertPitch concertPitch) {
        if (settingsListener != null) {
            settingsListener.setConcertPitch(concertPitch);
        }
        if (currentNote != null) {
            setCurrentNote(currentNote);
        }
        saveSettings();
    }

    @Override
    public void setLongLengthSounds(boolean longLengthSounds) {
        notePlayer.setLongLengthSounds(longLengthSounds);
        if (settingsListener != null) {
            settingsListener.setLongLengthSounds(longLengthSounds);
        }
        saveSettings();
    }

    @Override
    public void setSettingListener(TunerSettingListener settingListener) {
        this.settingsListener = settingListener;
    }

    @Override
    public void selectNote(int index) {

        // Out-of-range indexes are ignored. In AUTO mode the detected note stays current, but the
        // player still selects the requested note and the view is sent the current note's
        // frequency.
        if (index >= 0 && index < getSettings().getInstrument().getNoteArrayList().size()) {
            if (getMode() != TunerMode.AUTO) {
                selectNoteAt(index);
            }
            notePlayer.selectNote(index);
            notifyFrequency((float) currentNote.getShiftedFrequencyInHz());
        }
    }
}
