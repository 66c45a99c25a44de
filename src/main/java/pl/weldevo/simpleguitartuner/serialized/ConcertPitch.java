/*
 * Holds the A4 reference that notes are tuned against; applyConcertPitchOnNote writes its offset
 * in cents into a note's concertPitchCents.
 */
package pl.weldevo.simpleguitartuner.serialized;

import java.io.Serializable;

import pl.weldevo.simpleguitartuner.util.PitchMath;

/**
 * The frequency of A4, 440 Hz unless shifted.
 */
public class ConcertPitch implements Serializable {

    private double frequency = 440;

    public double getFrequency() {
        return frequency;
    }

    public void shiftByHz(double deltaHz) {
        frequency += deltaHz;
    }

    public void shiftByCents(double deltaCents) {
        // Hz shifts add while cent shifts multiply: 442 Hz shifted by -1 cent becomes 442 ×
        // 2^(-1/1200) ≈ 441.74 Hz, about 6.85 cents above 440.
        frequency *= Math.pow(2, deltaCents / 1200);
    }

    public double getShiftInCents() {
        return PitchMath.frequencyToCents(frequency);
    }

    public void applyConcertPitchOnNote(Note note) {
        note.concertPitchCents = getShiftInCents();
    }
}
