/*
 * Follows the screen's pause and resume and takes the index of a tapped note; NotePlayer builds on
 * it.
 */
package pl.weldevo.simpleguitartuner.engine;

/**
 * What the screen passes on: its pause and resume, and the note the user taps.
 */
public interface Lifecycle {

    void onPause();

    void onResume();

    void selectNote(int noteIndex);
}
