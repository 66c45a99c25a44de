/*
 * Receives one sample per processed window, also when no pitch was found.
 */
package pl.weldevo.simpleguitartuner.pitch;

import pl.weldevo.simpleguitartuner.audio.AudioEvent;

public interface PitchListener {

    void onPitchDetected(PitchSample sample, AudioEvent event);
}
