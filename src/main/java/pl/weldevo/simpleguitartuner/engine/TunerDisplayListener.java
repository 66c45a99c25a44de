/*
 * The activity implements it: onNoteChanged sets the note name and stores the range that
 * onFrequencyChanged uses to place the needle.
 */
package pl.weldevo.simpleguitartuner.engine;

import pl.weldevo.simpleguitartuner.serialized.Note;

/**
 * The tuner's display: the current note with its range, and the live frequency.
 */
public interface TunerDisplayListener {

    void onNoteChanged(double minFrequency, double frequency, double maxFrequency, String noteName, Note note);

    void onFrequencyChanged(double frequency);
}
