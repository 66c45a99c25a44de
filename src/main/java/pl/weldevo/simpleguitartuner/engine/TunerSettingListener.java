/*
 * TunerSettings calls these from its matching setters whenever a listener is set; there is no
 * method for the note naming, so naming changes reach no listener.
 */
package pl.weldevo.simpleguitartuner.engine;

import pl.weldevo.simpleguitartuner.serialized.ConcertPitch;
import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Temperament;

/**
 * Told of each change of the tuner's settings.
 */
public interface TunerSettingListener {

    void setInstrument(Instrument instrument);

    void setTemperament(Temperament temperament);

    void setConcertPitch(ConcertPitch concertPitch);

    void setLongLengthSounds(boolean longLengthSounds);
}
