/*
 * Drives the real activity under Robolectric through TunerHost's text commands, such as "tone
 * 110", "tap listen", "pick naming GERMAN" and "wait 800". Each test checks the labels, spinner
 * choices, needle and SoundPool playbacks that result. Listening counts as on while a thread named
 * Audio Dispatcher exists.
 */
package pl.weldevo.simpleguitartuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.media.AudioRecord;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import pl.weldevo.simpleguitartuner.engine.TunerBaseController;
import pl.weldevo.simpleguitartuner.serialized.TunerSettings;

/**
 * Each job of the tuner, run from its start as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class TunerActivityTest {

    private TunerActivity activity;

    @Before
    public void start() throws Exception {
        activity = TunerHost.start();
    }

    private void act(String... lines) throws Exception {
        for (String line : lines) TunerHost.act(activity, line);
    }

    private String text(String name) {
        return ((TextView) TunerHost.find(activity, name)).getText().toString();
    }

    private String selected(String spinner) {
        return ((Spinner) TunerHost.find(activity, spinner)).getSelectedItem().toString();
    }

    /**
     * Every play of one raw sound on the activity's SoundPool, with its rate.
     */
    private List<ShadowSoundPool.Playback> played(int sound) throws Exception {
        return shadowOf(TunerHost.soundPool(activity)).getResourcePlaybacks(sound);
    }

    private static boolean isListening() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("Audio Dispatcher"));
    }

    @Test
    public void listenShowsTheMicrophonesNoteUntilPausedOrStopped() throws Exception {
        // 110 Hz is MIDI 45, named A2; the shown frequency is an estimate, so it only needs to be
        // within 0.5 Hz.
        act("tone 110", "tap listen", "wait 800");
        assertEquals("A2", text("noteName"));
        assertEquals(110, Double.parseDouble(text("frequency").split(" ")[0]), 0.5);

        // Pausing must end the dispatcher thread, and a tone changed while paused must be heard
        // after resuming, which shows that listening restarts.
        TunerHost.controller.pause();
        act("wait 500");
        assertTrue(!isListening());
        act("tone 196");
        TunerHost.controller.resume();
        act("wait 1500");
        assertEquals("G3", text("noteName"));

        // A quiet tone changes nothing, and a tapped note only plays while listening.
        act("tone 110 0.1", "wait 800", "tap E2");
        assertEquals("G3", text("noteName"));
        assertEquals(1, played(R.raw.gtr_e2).size());

        // A second tap on listen stops it.
        act("tap listen", "wait 500");
        assertTrue(!isListening());
    }

    /**
     * Makes startRecording throw IllegalStateException, the case that onListen turns into a
     * message.
     */
    @Implements(AudioRecord.class)
    public static class BrokenMicrophone {
        @Implementation
        protected void startRecording() {
            throw new IllegalStateException("no microphone");
        }
    }

    @Test
    @Config(shadows = BrokenMicrophone.class)
    public void aMicrophoneThatCannotStartGivesAMessage() throws Exception {
        act("tap listen");
        assertEquals(activity.getString(R.string.microphoneError), ShadowToast.getTextOfLatestToast());
        assertEquals("Listen", text("listen"));
    }

    @Test
    public void tappedNotePlaysAndShows() throws Exception {
        // Without listening, the tapped note's own frequency is shown, and under 440 Hz and equal
        // temperament the sound plays at rate 1.
        act("tap A2");
        assertEquals("A2", text("noteName"));
        assertEquals("110.0 Hz", text("frequency"));
        assertEquals(1.0, played(R.raw.gtr_a2).get(0).rate, 1e-6);
    }

    @Test
    public void playAllPlaysEachNoteTwiceAndJumpsToATappedNote() throws Exception {
        // Each play of a note is counted: by the end of both waits E2 has played both its times
        // and A2 once.
        act("tap playAll", "wait 2300", "wait 2300");
        assertEquals(2, played(R.raw.gtr_e2).size());
        assertEquals(1, played(R.raw.gtr_a2).size());

        // Tapping G3 jumps there and the next tap stops playing, so A2 is not played again and the
        // label returns to Play all.
        act("tap G3", "tap playAll", "wait 2300");
        assertEquals(1, played(R.raw.gtr_g3).size());
        assertEquals(1, played(R.raw.gtr_a2).size());
        assertEquals("Play all", text("playAll"));
    }

    @Test
    public void temperamentShiftsTheNotes() throws Exception {
        // The heard A2 takes the new temperament at once, so 111 Hz stands further above its middle.
        act("tone 110", "tap listen", "wait 800", "pick temperament Werckmeister III", "tone 111", "wait 2000", "tap listen");
        // A2 under Werckmeister III is about 109.26 Hz, with range 106.15 to 112.46 Hz; (111 -
        // 106.15) / 6.31 ≈ 0.77, which gives 77.
        assertEquals(77, ((ProgressBar) TunerHost.find(activity, "needle")).getProgress());
        act("tap E2");
        // E2 at 82.41 Hz shifted by -9.8 cents gives 81.9 Hz, and the sound plays at that same
        // ratio.
        assertEquals("81.9 Hz", text("frequency"));
        assertEquals(Math.pow(2, -9.8 / 1200), played(R.raw.gtr_e2).get(0).rate, 1e-5);
    }

    @Test
    public void namingRenamesTheNotes() throws Exception {
        // B is index 11, named H in GERMAN; both the note label and the button are expected to
        // read H3.
        act("pick naming GERMAN", "tap B3");
        assertEquals("H3", text("noteName"));
        assertEquals("H3", text("H3"));
    }

    @Test
    public void longSoundsPlayTheLongFiles() throws Exception {
        act("pick soundLength Long sounds", "tap D3");
        assertEquals(1, played(R.raw.gtr_d3_long).size());
        assertEquals(0, played(R.raw.gtr_d3).size());
    }

    @Test
    public void concertPitchShiftsTheLabelsTheNoteAndTheSound() throws Exception {
        // Two +1 Hz taps give 442 Hz, which is 1200 × log2(442/440) ≈ 7.85 cents; A2 then becomes
        // 110.5 Hz and plays at rate 442/440.
        act("tap plusHz", "tap plusHz");
        assertEquals("442", text("concertPitch"));
        assertEquals("7.9", text("cents"));
        act("tap A2");
        assertEquals("110.5 Hz", text("frequency"));
        assertEquals(442 / 440.0, played(R.raw.gtr_a2).get(0).rate, 1e-5);

        // Minus 1 cent multiplies 442 by 2^(-1/1200), giving about 441.74 Hz and 6.85 cents.
        act("tap minusCent");
        assertEquals("441.7", text("concertPitch"));
        assertEquals("6.9", text("cents"));
    }

    @Test
    public void resetKeepsLaterChangesReachingThePresenter() throws Exception {
        // Reset returns the concert pitch, naming and sound length to their defaults, and an
        // instrument picked afterwards must still reach the presenter.
        act("tap plusCent", "pick naming SOLFEGE", "pick soundLength Long sounds", "tap reset");
        assertEquals("440", text("concertPitch"));
        assertEquals("0", text("cents"));
        assertEquals("AMERICAN", selected("naming"));
        assertEquals("Short sounds", selected("soundLength"));

        act("pick instrument Guitar drop D", "tap D2");
        assertEquals("D2", text("noteName"));
        assertEquals(1, played(R.raw.gtr_d2).size());
    }

    @Test
    public void settingsPersistUnlessOfAnotherVersion() throws Exception {
        act("pick instrument Guitar drop D", "pick temperament Werckmeister III", "pick soundLength Long sounds", "tap plusHz");
        // A new activity must read back what the first one saved.
        activity = Robolectric.setupActivity(TunerActivity.class);
        assertEquals("Guitar drop D", selected("instrument"));
        assertEquals("Werckmeister III", selected("temperament"));
        assertEquals("Long sounds", selected("soundLength"));
        assertEquals("441", text("concertPitch"));
        assertEquals("D2", text("D2"));

        Field version = TunerSettings.class.getDeclaredField("version");
        version.setAccessible(true);
        // Marks the saved settings with another version; after the next change, a fresh controller
        // must come up with the defaults.
        version.setInt(activity.presenter.getSettings(), 1);
        act("tap plusHz");
        TunerSettings settings = new TunerBaseController(activity).getSettings();
        assertEquals("Guitar standard", settings.getInstrument().toString());
        assertEquals(440, settings.getConcertPitch().getFrequency(), 0);
    }

    @Test
    public void spinnersTakeTheAppsStyling() {
        TextView item = (TextView) ((Spinner) TunerHost.find(activity, "instrument")).getSelectedView();
        assertEquals(activity.getResources().getDimension(R.dimen.spinnerText), item.getTextSize(), 0);
        assertEquals(activity.getColor(R.color.spinnerText), item.getCurrentTextColor());
        assertEquals(Typeface.DEFAULT_BOLD, item.getTypeface());
    }
}
