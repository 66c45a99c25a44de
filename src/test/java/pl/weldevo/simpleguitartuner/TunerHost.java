/*
 * Runs the tuner screen as a scripted session inside one JUnit test, so that main can launch it
 * from the command line. start() installs a fake microphone that plays a sine wave at toneHz and
 * toneLevel, and it paces each read to real time. act() changes those fields or drives views found
 * through find(), views() and texts(). After each action it drains the main looper and marks any
 * sound pool as loaded. The tone fields are shared between the thread that runs the script and
 * whichever thread reads the recorder.
 */
package pl.weldevo.simpleguitartuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import pl.weldevo.simpleguitartuner.engine.SoundPoolPlayer;

/**
 * The app's host here: runs TunerActivity under Robolectric and reads a user's actions, one a
 * line, from the file named by -Dactions or else standard input:
 * tap ID-OR-TEXT, pick SPINNER-ID ITEM, tone HZ [LEVEL], silence, wait MS, print, screenshot FILE.
 * It does the host's part only: the microphone's input, the sound pool's load completion, the
 * granted permission and time passing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TunerHost {

    /**
     * Used for the sine's phase and for pacing the reads: a read of 4410 samples parks for 100 ms.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * Volatile so that a value set by act is seen by the thread that calls readInShortArray.
     */
    private static volatile double toneHz;
    private static volatile double toneLevel;
    /**
     * A running sample index that is never reset, so the wave carries on from read to read while
     * the frequency stays the same.
     */
    private static long sampleCount;
    static ActivityController<TunerActivity> controller;

    public static void main(String[] args) {
        // Going through JUnitCore lets the Robolectric runner set up the Android environment, and
        // the exit code is 0 only if the whole script ran without an exception.
        Result result = JUnitCore.runClasses(TunerHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String actions = System.getProperty("actions");
        // A file named by the actions property wins; otherwise lines come from standard input
        // until end of stream.
        BufferedReader reader = new BufferedReader(actions != null ? new FileReader(actions) : new InputStreamReader(System.in));
        TunerActivity activity = start();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (!line.isBlank()) act(activity, line);
        }
    }

    /**
     * Starts the screen with the microphone permission granted; the microphone hears the tone in
     * real time.
     */
    static TunerActivity start() throws Exception {
        // Granted before setup, so the screen already has the permission when it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Resets the level, so every started screen begins in silence.
        toneLevel = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, sampleCount++) {
                    // For example, tone 110 at level 0.5 gives a 110 Hz wave peaking near 16383.
                    data[offset + i] = (short) (32767 * toneLevel * Math.sin(2 * Math.PI * toneHz * sampleCount / SAMPLE_RATE));
                }
                // Sleeps for as long as the samples last: 4410 samples takes 100 ms, so the
                // microphone never delivers faster than real time.
                LockSupport.parkNanos(size * 1_000_000_000L / SAMPLE_RATE);
                return size;
            }
        });
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        TunerActivity activity = controller.get();
        // Reports the sound pool created during setup as loaded.
        completeSoundLoading(activity);
        return activity;
    }

    static void act(TunerActivity activity, String line) throws Exception {
        // A limit of 2 keeps the argument whole, spaces included, so a spinner item such as a name
        // with spaces can still be matched.
        String[] words = line.trim().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
                find(activity, argument).performClick();
                break;
            case "pick":
                String[] parts = argument.split("\\s+", 2);
                Spinner spinner = (Spinner) find(activity, parts[0]);
                for (int i = 0; i < spinner.getCount(); i++) {
                    // Text must match exactly; if nothing matches, the selection stays as it was,
                    // and if two items match, the later one is chosen.
                    if (spinner.getItemAtPosition(i).toString().equals(parts[1])) spinner.setSelection(i);
                }
                break;
            case "tone":
                String[] tone = argument.split("\\s+");
                toneHz = Double.parseDouble(tone[0]);
                // Level defaults to 0.5 when only the frequency is given.
                toneLevel = tone.length > 1 ? Double.parseDouble(tone[1]) : 0.5;
                break;
            case "silence":
                toneLevel = 0;
                break;
            case "wait":
                // Each 10 ms step sleeps in real time for the audio side and moves the looper
                // clock by the same amount; the steps run while waited is below the limit, so wait
                // 25 runs three steps (30 ms).
                for (long waited = 0; waited < Long.parseLong(argument); waited += 10) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                }
                break;
            case "print":
                System.out.println(String.join(" | ", texts(activity)));
                break;
            case "screenshot":
                View root = activity.getWindow().getDecorView();
                // Draws the decor view at its laid-out size; native graphics mode is what makes
                // the drawing produce real pixels.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(argument)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                // An unknown action is reported, but the script goes on.
                System.err.println("unknown action: " + line);
        }
        // Runs pending main-thread work, then marks any pool the action created as loaded before
        // the next line is read.
        shadowOf(Looper.getMainLooper()).idle();
        completeSoundLoading(activity);
    }

    /**
     * The shown texts of the screen, top to bottom.
     */
    static ArrayList<String> texts(TunerActivity activity) {
        ArrayList<String> texts = new ArrayList<>();
        // Buttons are TextViews, so their labels are included, in the depth-first order that
        // views() gives.
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /**
     * The view with this id name, or else the shown button with this text.
     */
    static View find(TunerActivity activity, String name) {
        // A result of 0 means there is no id with this name, so the text search is tried instead.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // findViewById returns null if the id exists but no view on this screen has it.
        if (id != 0) return activity.findViewById(id);
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // The first match in depth-first order wins, and hidden buttons are skipped.
            if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(name)) return view;
        }
        throw new IllegalArgumentException("no view " + name);
    }

    /**
     * Adds the view before its children (pre-order), recursing into every ViewGroup and collecting
     * into the list it was given.
     */
    private static ArrayList<View> views(View view, ArrayList<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), views);
        }
        return views;
    }

    /**
     * The sound pool of the screen's player, null while none is loaded.
     */
    static SoundPool soundPool(TunerActivity activity) throws Exception {
        // Reads the player's soundPool field by reflection, so renaming that field breaks this
        // host.
        Field field = SoundPoolPlayer.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(activity.player);
    }

    private static void completeSoundLoading(TunerActivity activity) throws Exception {
        SoundPool pool = soundPool(activity);
        if (pool == null) return;
        for (Field sound : R.raw.class.getFields()) {
            try {
                // Every raw resource id is tried and reported as loaded successfully.
                shadowOf(pool).notifyResourceLoaded(sound.getInt(null), true);
            } catch (IllegalArgumentException notLoaded) {
                // The pool holds only the instrument's sounds.
            }
        }
    }
}
