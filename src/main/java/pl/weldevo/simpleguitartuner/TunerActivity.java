/*
 * Builds and runs the tuner screen. onCreate creates the sound player, the note sequencer and the
 * presenter, wires them to each other and to this activity, then gives the presenter the spinners
 * and labels to fill. The on…(View) handlers pass taps straight to the presenter or sequencer and
 * relabel the Listen and Play all buttons from what those report. The presenter calls back through
 * the display and setting interfaces: onNoteChanged stores the note's range, which
 * onFrequencyChanged needs for the needle, and setInstrument rebuilds the row of note buttons.
 */
package pl.weldevo.simpleguitartuner;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import pl.weldevo.simpleguitartuner.engine.NoteSelectionListener;
import pl.weldevo.simpleguitartuner.engine.NoteSequencer;
import pl.weldevo.simpleguitartuner.engine.PitchTracker;
import pl.weldevo.simpleguitartuner.engine.SoundPoolPlayer;
import pl.weldevo.simpleguitartuner.engine.TunerDisplayListener;
import pl.weldevo.simpleguitartuner.engine.TunerPresenter;
import pl.weldevo.simpleguitartuner.engine.TunerSettingListener;
import pl.weldevo.simpleguitartuner.serialized.ConcertPitch;
import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleguitartuner.serialized.Temperament;

/**
 * The tuner screen: creates the engine's parts, joins them and shows what they tell.
 */
public class TunerActivity extends Activity implements TunerDisplayListener, TunerSettingListener, NoteSelectionListener {

    /**
     * Package-private; the tests read presenter and its settings through this field.
     */
    TunerPresenter presenter;
    SoundPoolPlayer player;
    NoteSequencer sequencer;

    private TextView noteName;
    private TextView frequency;
    private ProgressBar needle;
    private Button listen;
    private Button playAll;
    private LinearLayout notes;
    /**
     * Bounds of the current note's range from the last onNoteChanged; onFrequencyChanged places a
     * frequency between them on the needle's 0-100 scale.
     */
    private double minFrequency;
    private double maxFrequency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuner);
        noteName = findViewById(R.id.noteName);
        frequency = findViewById(R.id.frequency);
        needle = findViewById(R.id.needle);
        listen = findViewById(R.id.listen);
        playAll = findViewById(R.id.playAll);
        notes = findViewById(R.id.notes);

        // The presenter comes last because it takes the sequencer, and the player's note listener
        // is set afterwards because that listener is the presenter.
        player = new SoundPoolPlayer(this);
        sequencer = new NoteSequencer(player, this);
        presenter = new TunerPresenter(this, new PitchTracker(), sequencer);
        player.setNoteListener(presenter);
        presenter.setTunerView(this);
        presenter.setSettingListener(this);

        // Styling is given before the spinners are set up; the tests expect each spinner's
        // selected item to show this size, colour and bold face.
        presenter.setTextSize(getResources().getDimension(R.dimen.spinnerText));
        presenter.setTextColors(getColor(R.color.spinnerText), getColor(R.color.dropDownText));
        presenter.setTypeface(Typeface.DEFAULT_BOLD);
        presenter.setupInstrumentSpinner(findViewById(R.id.instrument));
        presenter.setupTemperamentSpinner(findViewById(R.id.temperament));
        presenter.setupNoteNamingSpinner(findViewById(R.id.naming));
        presenter.setupSoundLengthSpinner(findViewById(R.id.soundLength));
        presenter.setLabelViews(findViewById(R.id.concertPitch), findViewById(R.id.cents));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tests expect no Audio Dispatcher thread to remain after a pause, and listening that
        // ran before the pause to start again on resume.
        presenter.onPause();
        presenter.releaseAudio();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
        presenter.restartAutoDetection();
    }

    public void onListen(View view) {
        if (presenter.isActive()) {
            presenter.stopAutoDetection();
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Without the microphone permission this tap only asks for it, and since the presenter
            // is still inactive the label set below stays Listen.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            try {
                presenter.startAutoDetection();
            } catch (IllegalStateException e) {
                // A microphone that can't start recording throws IllegalStateException; the user
                // gets a message and the label stays Listen.
                Toast.makeText(this, R.string.microphoneError, Toast.LENGTH_LONG).show();
            }
        }
        listen.setText(presenter.isActive() ? R.string.stop : R.string.listen);
    }

    public void onPlayAll(View view) {
        // toggle() reports whether playing has just started, and that picks the label.
        playAll.setText(sequencer.toggle() ? R.string.stop : R.string.playAll);
    }

    public void onMinusHz(View view) {
        presenter.shiftFrequencyHz(-1);
    }

    public void onPlusHz(View view) {
        presenter.shiftFrequencyHz(1);
    }

    public void onMinusCent(View view) {
        presenter.shiftCents(-1);
    }

    public void onPlusCent(View view) {
        presenter.shiftCents(1);
    }

    public void onReset(View view) {
        presenter.resetAll();
    }

    @Override
    public void onNoteChanged(double minFrequency, double frequency, double maxFrequency, String noteName, Note note) {
        this.minFrequency = minFrequency;
        this.maxFrequency = maxFrequency;
        this.noteName.setText(noteName);
        // The note buttons follow the chosen naming.
        Instrument instrument = presenter.getSettings().getInstrument();
        for (int i = 0; i < notes.getChildCount(); i++) {
            ((Button) notes.getChildAt(i)).setText(instrument.getNote(i).getFullNoteName(presenter.getSettings().getNoteNaming()));
        }
    }

    @Override
    public void onFrequencyChanged(double frequency) {
        // Progress is the frequency's linear position between the stored bounds times 100, so
        // frequencies outside the range give values below 0 or above 100.
        this.frequency.setText(String.format(Locale.ENGLISH, "%.1f Hz", frequency));
        // The needle stands in the middle when the frequency is the note's own.
        needle.setProgress((int) Math.round(100 * (frequency - minFrequency) / (maxFrequency - minFrequency)));
    }

    @Override
    public void onNoteSelected(int noteIndex, Note note) {
        for (int i = 0; i < notes.getChildCount(); i++) {
            // Only the button at noteIndex takes the playing colour and every other button goes
            // back to the plain one, so an index outside the row clears every highlight.
            notes.getChildAt(i).setBackgroundColor(getColor(i == noteIndex ? R.color.playingNote : R.color.note));
        }
    }

    /**
     * The note buttons are labelled by onNoteChanged, which follows when the first note is shown.
     */
    @Override
    public void setInstrument(Instrument instrument) {
        // Buttons are recreated to match the new note count; each has zero width and weight 1, so
        // the row is split evenly.
        notes.removeAllViews();
        for (int i = 0; i < instrument.getNoteArrayList().size(); i++) {
            // The click lambda captures a final copy of the index, so each button selects its own
            // note.
            final int noteIndex = i;
            Button button = new Button(this);
            button.setBackgroundColor(getColor(R.color.note));
            button.setOnClickListener(v -> presenter.selectNote(noteIndex));
            notes.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Only the instrument changes this screen's own views; these three settings leave it as it is.
     */
    @Override
    public void setTemperament(Temperament temperament) {
    }

    @Override
    public void setConcertPitch(ConcertPitch concertPitch) {
    }

    @Override
    public void setLongLengthSounds(boolean longLengthSounds) {
    }
}
