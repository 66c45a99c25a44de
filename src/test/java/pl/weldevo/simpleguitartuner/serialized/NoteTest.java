/*
 * Tests Note naming against a concert pitch, the ±50-cent range of a shifted note, and that the
 * JSON assets load to the built-in defaults.
 */
package pl.weldevo.simpleguitartuner.serialized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class NoteTest {

    @Test
    public void nearestNoteUnderTheConcertPitch() {
        ConcertPitch concertPitch = new ConcertPitch();
        // With A4 at 440 Hz, 445 is nearest A4, while 455 lies past the midpoint to A#4 (about
        // 453.1) and so is named A#4.
        assertEquals("A4", Note.createFromFrequencyInHz(445, concertPitch).getFullNoteName(Note.NoteNaming.AMERICAN));
        assertEquals("A#4", Note.createFromFrequencyInHz(455, concertPitch).getFullNoteName(Note.NoteNaming.AMERICAN));
        // Raising the pitch by 15 Hz puts A4 at exactly 455.
        concertPitch.shiftByHz(15);
        assertEquals("A4", Note.createFromFrequencyInHz(455, concertPitch).getFullNoteName(Note.NoteNaming.AMERICAN));
    }

    @Test
    public void rangeLiesFiftyCentsAroundTheShiftedNote() {
        Note note = Note.createNoteFromMidiId(69);
        ConcertPitch concertPitch = new ConcertPitch();
        concertPitch.shiftByHz(2);
        // MIDI 69 is A4, so the shift gives 440 + 2 = 442.
        concertPitch.applyConcertPitchOnNote(note);
        assertEquals(442, note.getShiftedFrequencyInHz(), 1e-9);
        // 50 cents around 442 is 442 / 2^(1/24) ≈ 429.4 to 442 × 2^(1/24) ≈ 455.0, which the four
        // checks bracket.
        assertTrue(note.containsFrequency(429.5f));
        assertFalse(note.containsFrequency(429f));
        assertTrue(note.containsFrequency(454.7f));
        assertFalse(note.containsFrequency(455f));
        // 0 and 8200 lie outside the playable range; 16 lies inside it.
        assertFalse(Note.isInFrequencyRange(0));
        assertTrue(Note.isInFrequencyRange(16));
        assertFalse(Note.isInFrequencyRange(8200));
    }

    @Test
    public void assetsMatchTheDefaultsAndMalformedOnesThrow() throws IOException {
        // Comparing toString output means the asset files must describe exactly the same
        // instruments and temperaments as the code's defaults.
        assertEquals(Instrument.createDefaultInstruments().toString(), Instrument.load(new FileInputStream("src/main/assets/instruments.json")).toString());
        assertEquals(Temperament.createDefaultTemperaments().toString(), Temperament.load(new FileInputStream("src/main/assets/temperaments.json")).toString());
        // Truncated JSON must fail with an IOException.
        assertThrows(IOException.class, () -> Instrument.load(new ByteArrayInputStream("[{".getBytes())));
    }
}
