/*
 * Adds to the screen's lifecycle calls the settings that decide what is played: the note, the
 * temperament and concert pitch that shift it, the instrument, and the sound length.
 */
package pl.weldevo.simpleguitartuner.engine;

import pl.weldevo.simpleguitartuner.serialized.ConcertPitch;
import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleguitartuner.serialized.Temperament;

/**
 * Plays the reference notes that the presenter selects.
 */
public interface NotePlayer extends Lifecycle {

    void setNote(Note note);

    void setTemperament(Temperament temperament);

    void setConcertPitch(ConcertPitch concertPitch);

    void setInstrument(Instrument instrument);

    void setLongLengthSounds(boolean longLengthSounds);
}
