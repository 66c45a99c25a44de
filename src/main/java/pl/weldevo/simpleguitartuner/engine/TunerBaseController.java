/*
 * Loads temperaments and instruments from JSON assets, falling back to built-in defaults, and
 * keeps the persisted TunerSettings that the spinners and label views edit. Each setup method
 * fills a spinner, selects the stored value and writes the user's choice back into the settings.
 * It also registers the spinner so that resetAll can move every spinner back to position 0.
 * Concert-pitch shifts change the settings' ConcertPitch in place, pass it back through its setter
 * and refresh the frequency and cents labels. SpinnerAdapter applies the stored typeface, text
 * size and colors to each item view.
 */
package pl.weldevo.simpleguitartuner.engine;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import pl.weldevo.simpleguitartuner.R;
import pl.weldevo.simpleguitartuner.serialized.Instrument;
import pl.weldevo.simpleguitartuner.serialized.Note;
import pl.weldevo.simpleguitartuner.serialized.Temperament;
import pl.weldevo.simpleguitartuner.serialized.TunerSettings;

public class TunerBaseController {

    private final Context context;
    private TunerSettings settings;

    /**
     * Every spinner set up here, kept in setup order for resetSpinners.
     */
    private final ArrayList<Spinner> spinners = new ArrayList<>();

    /**
     * These lists back the temperament and instrument spinners, so a position in a list is also
     * the spinner position.
     */
    ArrayList<Temperament> temperaments;
    ArrayList<Instrument> instruments;

    private TextView frequencyView;
    private TextView centsView;
    private Spinner instrumentSpinner;

    private float textSize = 0;
    private int textColor = 0;
    private int dropDownTextColor = 0;
    private Typeface typeface;

    private ArrayList<String> soundNames;

    @SuppressWarnings("WeakerAccess")
    public TunerBaseController(Context context) {
        this.context = context;
        // If either asset fails to open or read, both lists come from defaults, so the two lists
        // never mix sources.
        try {
            temperaments = Temperament.load(context.getAssets().open("temperaments.json"));
            instruments = Instrument.load(context.getAssets().open("instruments.json"));
        } catch (IOException e) {
            temperaments = Temperament.createDefaultTemperaments();
            instruments = Instrument.createDefaultInstruments();
        }

        // The null test must come first, because || stops there and skips getVersion on null.
        settings = TunerSettings.loadSettings(context);
        // Settings that are missing, or saved with a version other than 0, are replaced by
        // defaults built from the loaded lists and written back at once.
        if (settings == null || settings.getVersion() != 0) {
            resetSettings();
            saveSettings();
        }

        // The order of these names fixes the positions that setupSoundLengthSpinner maps to short
        // and long sounds.
        soundNames = new ArrayList<>();
        soundNames.add(context.getString(R.string.shortSound));
        soundNames.add(context.getString(R.string.longSound));
    }

    private void resetSettings() {
        settings = TunerSettings.createDefaultTunerSettings(temperaments, instruments);
    }

    private void updateLabels() {
        // The pattern "0" with at most one fraction digit prints 440.0 as "440" and 432.27 as
        // "432.3".
        DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        df.setMaximumFractionDigits(1);

        if (frequencyView != null) {
            frequencyView.setText(df.format(getSettings().getConcertPitch().getFrequency()));
        }

        if (centsView != null) {
            double cents = getSettings().getConcertPitch().getShiftInCents();
            // Shifts in (-0.1, 0] become exactly 0, so a value such as -0.04 is not printed with a
            // minus sign after rounding to one digit.
            if ((cents > -0.1) && (cents <= 0)) cents = 0.0;
            centsView.setText(df.format(cents));
        }
    }

    /**
     * Setting position 0 can fire each spinner's selection listener, which writes that spinner's
     * first item back into the settings.
     */
    private void resetSpinners() {
        for (Spinner spinner : spinners) {
            spinner.setSelection(0);
        }
        updateLabels();
    }

    Context getContext() {
        return context;
    }

    public TunerSettings getSettings() {
        return settings;
    }

    public void resetAll() {
        // The new settings keep the listener, so later changes still reach it.
        TunerSettingListener settingListener = getSettings().getTunerSettingListener();
        resetSettings();
        getSettings().setTunerSettingListener(settingListener);

        saveSettings();
        resetSpinners();

    }

    public void saveSettings() {
        getSettings().save(getContext());
    }

    <T> int indexOf(Object value, Collection<T> values) {
        // Matches by case-insensitive toString and returns 0 when nothing matches, so an unknown
        // saved value selects the first item. value must not be null.
        Object[] items = values.toArray();

        for (int n = 0; n < items.length; n++) {
            if (items[n].toString().equalsIgnoreCase(value.toString())) {
                return n;
            }
        }

        return 0;
    }

    public void setupNoteNamingSpinner(Spinner spinner) {

        spinner.setAdapter(new SpinnerAdapter<>(getContext(), R.layout.spinner_item, Note.NoteNaming.values()));

        // The spinner lists the NoteNaming values in declaration order, so an enum ordinal is the
        // same as the item position.
        spinner.setSelection(getSettings().getNoteNaming().ordinal());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getSettings().setNoteNaming(Note.NoteNaming.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        spinners.add(spinner);
    }

    public void setupTemperamentSpinner(Spinner spinner) {

        spinner.setAdapter(new SpinnerAdapter<>(getContext(), R.layout.spinner_item, temperaments));

        spinner.setSelection(indexOf(getSettings().getTemperament(), temperaments));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes temperaments directly because the adapter was built from this
                // same list.
                Temperament temperament = temperaments.get(position);
                getSettings().setTemperament(temperament);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        spinners.add(spinner);
    }

    public void setupInstrumentSpinner(Spinner spinner) {
        instrumentSpinner = spinner;
        spinner.setAdapter(new SpinnerAdapter<>(getContext(), R.layout.spinner_item, instruments));

        // A saved instrument that is missing from the list falls back to position 0 through
        // indexOf.
        spinner.setSelection(indexOf(getSettings().getInstrument(), instruments));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Instrument instrument = instruments.get(position);
                getSettings().setInstrument(instrument);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        spinners.add(spinner);
    }

    public void setupSoundLengthSpinner(Spinner spinner) {

        spinner.setAdapter(new SpinnerAdapter<>(getContext(), R.layout.spinner_item, soundNames));

        // Position 0 is the short sound and 1 the long one.
        spinner.setSelection(getSettings().isLongLengthSounds() ? 1 : 0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getSettings().setLongLengthSounds(position == 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        spinners.add(spinner);
    }

    public void shiftFrequencyHz(double deltaHz) {
        getSettings().getConcertPitch().shiftByHz(deltaHz);
        // The pitch is changed in place and then handed back through setConcertPitch so the
        // settings' setter runs for the change. The labels are refreshed afterwards.
        getSettings().setConcertPitch(getSettings().getConcertPitch());
        updateLabels();
    }

    /**
     * Either view may be null, because updateLabels skips a null view.
     */
    public void setLabelViews(TextView frequencyView, TextView centsView) {
        this.frequencyView = frequencyView;
        this.centsView = centsView;
        updateLabels();
    }

    public void shiftCents(double deltaCents) {
        getSettings().getConcertPitch().shiftByCents(deltaCents);
        // Follows the same order as shiftFrequencyHz: change the pitch in place, pass it back
        // through the setter, then refresh the labels.
        getSettings().setConcertPitch(getSettings().getConcertPitch());
        updateLabels();
    }

    public void setSettingListener(TunerSettingListener settingListener) {
        getSettings().setTunerSettingListener(settingListener);
    }

    /**
     * The size is in pixels. A size of 0 or less keeps the item's own text size, because
     * SpinnerAdapter applies only positive values.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /**
     * A color of 0 counts as unset, so the layout's own color is kept for that state.
     */
    public void setTextColors(int activeTextColor, int dropDownTextColor) {
        this.textColor = activeTextColor;
        this.dropDownTextColor = dropDownTextColor;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Restyles each row that the base adapter inflates from the given layout, and that layout must
     * produce a TextView or the cast fails. Drop-down rows take dropDownTextColor and the selected
     * view takes textColor.
     */
    class SpinnerAdapter<T> extends ArrayAdapter<T> {

        public SpinnerAdapter(Context context, int resource, T[] objects) {
            super(context, resource, objects);
        }

        public SpinnerAdapter(Context context, int resource, List<T> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            if (typeface != null) view.setTypeface(typeface);
            if (textSize > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (dropDownTextColor != 0) view.setTextColor(dropDownTextColor);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            if (typeface != null) view.setTypeface(typeface);
            if (textSize > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (textColor != 0) view.setTextColor(textColor);
            return view;
        }
    }
}
