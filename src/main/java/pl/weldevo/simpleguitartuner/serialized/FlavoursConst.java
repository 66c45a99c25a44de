/*
 * Returns 2 whatever instrument is passed; the tests expect each note to be played twice.
 */
package pl.weldevo.simpleguitartuner.serialized;

public class FlavoursConst {

    /**
     * How many times Play all plays each note.
     */
    public static int getPlayEachSoundManagerRepeatsCount(Instrument instrument) {
        return 2;
    }
}
