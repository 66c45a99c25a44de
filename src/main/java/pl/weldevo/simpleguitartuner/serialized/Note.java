/*
 * Models one note by its MIDI id plus two cent offsets, which Temperament and ConcertPitch write
 * into its package-private fields; every frequency getter derives from these three values. Notes
 * made from a frequency carry no offsets until those are applied.
 */
package pl.weldevo.simpleguitartuner.serialized;

import java.io.Serializable;

import pl.weldevo.simpleguitartuner.util.PitchMath;

/**
 * An equal-tempered note by its MIDI id (69 is A4 at 440 Hz), shifted by its temperament's and
 * concert pitch's cents.
 */
public class Note implements Serializable {

    public enum NoteNaming {
        /**
         * Each list runs from C to B, so midiId % 12 picks the name: 59 gives index 11, which is B
         * in AMERICAN and H in GERMAN.
         */
        AMERICAN("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"),
        GERMAN("C", "Cis", "D", "Dis", "E", "F", "Fis", "G", "Gis", "A", "B", "H"),
        SOLFEGE("Do", "Do#", "Re", "Re#", "Mi", "Fa", "Fa#", "Sol", "Sol#", "La", "La#", "Si");

        private final String[] names;

        NoteNaming(String... names) {
            this.names = names;
        }
    }

    // The tuner names the notes from C0 to B8.
    private static final int LOWEST_MIDI_ID = 12;
    private static final int HIGHEST_MIDI_ID = 119;

    final int midiId;
    double temperamentCents;
    double concertPitchCents;

    private Note(int midiId) {
        this.midiId = midiId;
    }

    public static Note createNoteFromMidiId(int midiId) {
        return new Note(midiId);
    }

    /**
     * The nearest note under the concert pitch. For example, under 440 Hz, 445 Hz gives A4 and
     * 455 Hz gives A#4.
     */
    public static Note createFromFrequencyInHz(float frequency, ConcertPitch concertPitch) {
        double cents = PitchMath.frequencyToCents(frequency) - concertPitch.getShiftInCents();
        // Math.round rounds halves up, so a frequency exactly 50 cents above a note names the note
        // above it.
        return new Note(69 + (int) Math.round(cents / 100));
    }

    public static boolean isInFrequencyRange(float frequency) {
        // Ignores the concert pitch and accepts MIDI 11.5 to just under 119.5. A frequency of zero
        // gives -Infinity, and a negative one, such as the detector's -1, gives NaN; both fall
        // outside the range.
        double midiId = 69 + PitchMath.frequencyToCents(frequency) / 100;
        return midiId >= LOWEST_MIDI_ID - 0.5 && midiId < HIGHEST_MIDI_ID + 0.5;
    }

    public double getBaseFrequencyInHz() {
        return 440 * Math.pow(2, (midiId - 69) / 12.0);
    }

    public double getShiftedFrequencyInHz() {
        return getBaseFrequencyInHz() * Math.pow(2, (temperamentCents + concertPitchCents) / 1200);
    }

    public double getMinFrequencyInNoteRange() {
        // 50 cents either side: A4 at 440 Hz spans about 427.47 to 452.89 Hz.
        return getShiftedFrequencyInHz() * Math.pow(2, -50 / 1200.0);
    }

    public double getMaxFrequencyInNoteRange() {
        return getShiftedFrequencyInHz() * Math.pow(2, 50 / 1200.0);
    }

    public boolean containsFrequency(float frequency) {
        return frequency >= getMinFrequencyInNoteRange() && frequency < getMaxFrequencyInNoteRange();
    }

    public String getFullNoteName(NoteNaming naming) {
        // Octaves change at C: 40 gives E and 40 / 12 - 1 = 2, so E2.
        return naming.names[midiId % 12] + (midiId / 12 - 1);
    }
}
