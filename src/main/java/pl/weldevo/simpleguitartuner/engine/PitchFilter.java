/*
 * Samples arrive one by one through addSample; getFrequency gives the current estimate and reset
 * clears it.
 */
package pl.weldevo.simpleguitartuner.engine;

import pl.weldevo.simpleguitartuner.pitch.PitchSample;

/**
 * Turns the detector's raw samples into one frequency estimate.
 */
public interface PitchFilter {

    void addSample(PitchSample sample);

    float getFrequency();

    void reset();
}
