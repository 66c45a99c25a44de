/*
 * Holds the user's choices, saves them with Java serialization to a private app file and reads
 * them back in loadSettings. Each setter stores its value and, when a listener is attached, passes
 * the value on. The listener is transient, so a loaded object has none until
 * setTunerSettingListener is called again. The instrument and temperament are written as whole
 * objects, notes included, so a loaded object holds its own copies of them rather than entries of
 * freshly loaded lists.
 */
package pl.weldevo.simpleguitartuner.serialized;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import pl.weldevo.simpleguitartuner.engine.TunerSettingListener;

/**
 * The saved settings. Each setter tells the listener, which is not saved with them.
 */
public class TunerSettings implements Serializable {

    private static final String FILE_NAME = "tuner_settings";

    /**
     * Stays 0 here and is saved with the rest; the tests expect settings saved under another
     * version to come back as defaults.
     */
    private int version = 0;
    private Instrument instrument;
    private Temperament temperament;
    private ConcertPitch concertPitch = new ConcertPitch();
    private Note.NoteNaming noteNaming = Note.NoteNaming.AMERICAN;
    private boolean longLengthSounds;

    private transient TunerSettingListener listener;

    public static TunerSettings createDefaultTunerSettings(List<Temperament> temperaments, List<Instrument> instruments) {
        // Picks the first entry of each list; an empty list makes get(0) throw.
        TunerSettings settings = new TunerSettings();
        settings.temperament = temperaments.get(0);
        settings.instrument = instruments.get(0);
        return settings;
    }

    /**
     * @return the saved settings, or null when none are saved or they can't be read.
     */
    public static TunerSettings loadSettings(Context context) {
        // A missing file on first run is a FileNotFoundException, which is an IOException, so it
        // also gives null.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME))) {
            return (TunerSettings) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    public void save(Context context) {
        // MODE_PRIVATE replaces any earlier file with this one.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        } catch (IOException e) {
            // Unsaved settings last until the app stops.
        }
    }

    public int getVersion() {
        return version;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
        if (listener != null) listener.setInstrument(instrument);
    }

    public Temperament getTemperament() {
        return temperament;
    }

    public void setTemperament(Temperament temperament) {
        this.temperament = temperament;
        if (listener != null) listener.setTemperament(temperament);
    }

    public ConcertPitch getConcertPitch() {
        return concertPitch;
    }

    public void setConcertPitch(ConcertPitch concertPitch) {
        this.concertPitch = concertPitch;
        if (listener != null) listener.setConcertPitch(concertPitch);
    }

    public Note.NoteNaming getNoteNaming() {
        return noteNaming;
    }

    public void setNoteNaming(Note.NoteNaming noteNaming) {
        // The only setter that tells no listener.
        this.noteNaming = noteNaming;
    }

    public boolean isLongLengthSounds() {
        return longLengthSounds;
    }

    public void setLongLengthSounds(boolean longLengthSounds) {
        this.longLengthSounds = longLengthSounds;
        if (listener != null) listener.setLongLengthSounds(longLengthSounds);
    }

    public TunerSettingListener getTunerSettingListener() {
        return listener;
    }

    public void setTunerSettingListener(TunerSettingListener listener) {
        // Replaces any earlier listener; null detaches it, since the setters check for null.
        this.listener = listener;
    }
}
