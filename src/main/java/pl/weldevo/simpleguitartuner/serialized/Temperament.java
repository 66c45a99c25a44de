/*
 * Each temperament lists 12 cent offsets by pitch class. setTemperamentOnNote copies the offset
 * for a note's pitch class into the note, replacing any earlier one, so the next
 * getShiftedFrequencyInHz includes it.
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
 * A temperament: the cents that it shifts each pitch class by, from C to B.
 */
public class Temperament implements Serializable {

    private final String name;
    private final double[] cents;

    private Temperament(String name, double... cents) {
        this.name = name;
        // The array is kept as passed, not copied.
        this.cents = cents;
    }

    /**
     * Reads a JSON array of {"name", "cents": [12 offsets]}. Malformed JSON is an IOException.
     */
    public static ArrayList<Temperament> load(InputStream in) throws IOException {
        ArrayList<Temperament> temperaments = new ArrayList<>();
        try (InputStream stream = in) {
            JSONArray array = new JSONArray(new String(stream.readAllBytes(), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                JSONArray offsets = object.getJSONArray("cents");
                // Exactly 12 offsets are read: fewer make getDouble throw, which becomes
                // IOException, and any beyond 12 are ignored.
                double[] cents = new double[12];
                for (int n = 0; n < 12; n++) {
                    cents[n] = offsets.getDouble(n);
                }
                temperaments.add(new Temperament(object.getString("name"), cents));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return temperaments;
    }

    public static ArrayList<Temperament> createDefaultTemperaments() {
        ArrayList<Temperament> temperaments = new ArrayList<>();
        // All twelve offsets are zero, so notes keep their equal-tempered frequencies.
        temperaments.add(new Temperament("Equal", new double[12]));
        temperaments.add(new Temperament("Werckmeister III",
                0, -9.8, -7.8, -5.9, -9.8, -2, -11.7, -3.9, -7.8, -11.7, -3.9, -7.8));
        return temperaments;
    }

    public void setTemperamentOnNote(Note note) {
        // Example: E2 is MIDI 40 and 40 % 12 = 4, so Werckmeister III gives -9.8 cents and 82.41
        // Hz becomes about 81.94 Hz.
        note.temperamentCents = cents[note.midiId % 12];
    }

    @Override
    public String toString() {
        return name;
    }
}
