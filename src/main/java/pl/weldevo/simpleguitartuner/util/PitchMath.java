/*
 * Converts a frequency to cents from A4 at 440 Hz; zero gives -Infinity and a negative frequency
 * gives NaN.
 */
package pl.weldevo.simpleguitartuner.util;

public class PitchMath {

    /**
     * Cents above A4 at 440 Hz: 1200 a doubling. For example, 880 Hz gives 1200 and 220 Hz -1200.
     */
    public static double frequencyToCents(double frequency) {
        return 1200 * Math.log(frequency / 440.0) / Math.log(2);
    }
}
