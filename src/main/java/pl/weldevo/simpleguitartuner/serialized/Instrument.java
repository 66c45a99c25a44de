/*
 * Describes a tunable instrument. Instances come from load, which parses a JSON list, or from
 * createDefaultInstruments, and each turns its MIDI ids into Note objects in the order given. A
 * note's position in that list is the index that the screen's note buttons and getNote use.
 */
package pl.weldevo.simpleguitartuner.serialized;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * An instrument: its name, the prefix of its sound files and its notes.
 */
public class Instrument implements Serializable {

    /**
     * The name is also what toString gives, and the tests match spinner selections against it.
     */
    private final String name;
    private final String soundsPrefix;
    private final ArrayList<Note> notes = new ArrayList<>();

    private Instrument(String name, String soundsPrefix, int... midiIds) {
        this.name = name;
        this.soundsPrefix = soundsPrefix;
        for (int midiId : midiIds) {
            notes.add(Note.createNoteFromMidiId(midiId));
        }
    }

    /**
     * Reads a JSON array of {"name", "prefix", "notes": [MIDI ids]}. Malformed JSON is an
     * IOException.
     */
    public static ArrayList<Instrument> load(InputStream in) throws IOException {
        ArrayList<Instrument> instruments = new ArrayList<>();
        // The stream passed in is closed here, also when reading fails.
        try (InputStream stream = in) {
            JSONArray array = new JSONArray(new String(stream.readAllBytes(), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A missing key or a value of the wrong type throws JSONException, which leaves as
                // IOException; an empty array yields an empty list.
                JSONArray notes = object.getJSONArray("notes");
                int[] midiIds = new int[notes.length()];
                for (int n = 0; n < midiIds.length; n++) {
                    midiIds[n] = notes.getInt(n);
                }
                instruments.add(new Instrument(object.getString("name"), object.getString("prefix"), midiIds));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return instruments;
    }

    public static ArrayList<Instrument> createDefaultInstruments() {
        ArrayList<Instrument> instruments = new ArrayList<>();
        // These ids name E2 A2 D3 G3 B3 E4; drop D lowers the first string to 38, which is D2.
        instruments.add(new Instrument("Guitar standard", "gtr", 40, 45, 50, 55, 59, 64));
        instruments.add(new Instrument("Guitar drop D", "gtr", 38, 45, 50, 55, 59, 64));
        return instruments;
    }

    public String getSoundsPrefix() {
        return soundsPrefix;
    }

    /**
     * Returns the list itself, not a copy, so changes to it change the instrument.
     */
    public ArrayList<Note> getNoteArrayList() {
        return notes;
    }

    /**
     * @return the note at this index, or null out of range.
     */
    public Note getNote(int noteIndex) {
        return noteIndex >= 0 && noteIndex < notes.size() ? notes.get(noteIndex) : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
