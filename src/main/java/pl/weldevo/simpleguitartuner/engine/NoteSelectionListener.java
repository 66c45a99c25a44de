/*
 * The activity implements it to highlight the button at that index.
 */
package pl.weldevo.simpleguitartuner.engine;

import pl.weldevo.simpleguitartuner.serialized.Note;

/**
 * Told of each note that starts playing.
 */
public interface NoteSelectionListener {

    void onNoteSelected(int noteIndex, Note note);
}
