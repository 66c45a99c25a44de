/*
 * Holds the context, instrument and sound-length flag that sound players share, and maps an
 * instrument's note index to a raw resource id. It builds a file name from the instrument's sound
 * prefix and the note's American name.
 */
package pl.weldevo.simpleguitartuner.engine;

import android.content.Context;

import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;

public abstract class AbstractSoundPlayer implements SoundPlayer {

    protected Context context;
    protected Instrument instrument;

    private boolean longLengthSounds;

    protected AbstractSoundPlayer(Context context) {
        this.context = context;
    }

    @Override
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }


    /**
     * For example, prefix "Guitar" and note name "C#3" with long sounds on give "Guitar_C#3_long",
     * which is lowered and has # turned into h, giving "guitar_ch3_long".
     */
    private String getSoundFileName(Instrument instrument, int noteIndex) {

        Note note = instrument.getNoteArrayList().get(noteIndex);

        String filename = instrument.getSoundsPrefix() + "_" + note.getFullNoteName(Note.NoteNaming.AMERICAN);
        if (isLongLengthSounds())
            filename = filename + "_long";

        return filename.toLowerCase().replace("#", "h");
    }

    @Override
    public void setLongLengthSounds(boolean longLengthSounds) {
        this.longLengthSounds = longLengthSounds;
    }

    public boolean isLongLengthSounds() {
        return longLengthSounds;
    }

    /**
     * Android's getIdentifier returns 0 when no raw resource has that name.
     */
    int getRawResourceId(Instrument instrument, int noteIndex) {
        String filename = getSoundFileName(instrument, noteIndex);
        //get the resource id for each file
        return context.getResources().getIdentifier(filename, "raw", context.getPackageName());
    }

}
