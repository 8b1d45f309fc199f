/*
 * Runs a settings screen from a file of arguments: the one test reads them, starts the legal-page
 * server, builds an intent, starts the activity, prints its description and saves a PNG of its
 * window. The static helpers intent, start, await, describe and save are public so that other
 * tests drive screens the same way; describe's text format is what those tests match against. The
 * qualifiers fix a 1280x720 landscape mdpi display, so pictures always have one size, and native
 * graphics mode makes draw produce real pixels.
 */
package com.amazon.bueller.settings.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.amazon.bueller.settings.R;

import legalpages.LegalPageServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host: starts the settings screen named in target/screen-args as the launcher
 * would (an intent for that activity, with optional action, data and extras), prints what the
 * screen shows and saves a picture of it. Run by ./start-screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ScreenRunner {
    /**
     * Serves both as the intent's package and as the prefix that turns short class names into full
     * ones.
     */
    private static final String PACKAGE = "com.amazon.bueller.settings";

    @Test
    public void startScreen() throws Exception {
        // Each line of the file is one argument, so values containing spaces stay whole; a missing
        // file fails the run with an I/O exception.
        List<String> args = Files.readAllLines(new File("target/screen-args").toPath(), StandardCharsets.UTF_8);
        try {
            // An IOException is taken to mean another process already serves the port, and the run
            // goes on without a server of its own.
            LegalPageServer.start(LegalPageServer.DEFAULT_PORT);
        } catch (IOException alreadyServing) {
            System.out.println("Legal pages: port " + LegalPageServer.DEFAULT_PORT + " is taken, assumed served");
        }
        Intent intent = intent(args);
        Activity activity = start(intent);
        System.out.println(describe(activity));
        // The short class name is cut to the part after its last dot, so ".wifi.NetworkActivity"
        // gives target/screens/NetworkActivity.png.
        File png = new File("target/screens/" + intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + ".png");
        save(activity, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** The intent for args: CLASS [--action A] [--data URI] [--extra K=V] [--bool K=true] [--int K=N]. */
    public static Intent intent(List<String> args) {
        // The first argument is the class name and is required; an empty argument list throws
        // IndexOutOfBoundsException.
        String name = args.get(0);
        Intent intent = new Intent();
        // Only a dotted name starting with "com." that does not start with "." is used as given;
        // ".X" becomes PACKAGE + ".X", and both "X" and "wifi.X" get PACKAGE and a dot in front.
        intent.setClassName(PACKAGE, name.startsWith(".") || !name.contains(".") || !name.startsWith("com.")
                ? PACKAGE + (name.startsWith(".") ? "" : ".") + name : name);
        // Options are read as pairs; a final option with no value fails the loop test and is
        // silently dropped.
        for (int i = 1; i + 1 < args.size(); i += 2) {
            String value = args.get(i + 1);
            // Without an '=' indexOf gives -1, so key and value are both the whole argument;
            // "count=3" gives key "count" and value "3".
            String key = value.contains("=") ? value.substring(0, value.indexOf('=')) : value;
            String extra = value.substring(value.indexOf('=') + 1);
            switch (args.get(i)) {
                case "--action":
                    intent.setAction(value);
                    break;
                case "--data":
                    intent.setData(Uri.parse(value));
                    break;
                case "--extra":
                    intent.putExtra(key, extra);
                    break;
                case "--bool":
                    intent.putExtra(key, Boolean.parseBoolean(extra));
                    break;
                case "--int":
                    // A value that is not a whole number throws NumberFormatException and fails
                    // the run.
                    intent.putExtra(key, Integer.parseInt(extra));
                    break;
                default:
                    // An unknown option fails the run instead of being ignored.
                    throw new IllegalArgumentException("unknown option " + args.get(i));
            }
        }
        return intent;
    }

    /** Starts the activity of intent and lets it settle. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked; a class that is not an Activity fails only later, when it is
        // built.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // A TV has no touch screen: its windows are never in touch mode, so lists show a selection.
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        // The window manager gives the started window focus, which the selector and the button
        // states need.
        Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        // Advances the main looper's clock by half a second and runs what falls due, so delayed
        // posts such as the list's selection take effect before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /**
     * Runs the main looper, letting background work (loaders, async tasks, other threads) go on,
     * until done holds; fails after the given seconds.
     */
    public static void await(Supplier<Boolean> done, int seconds) throws InterruptedException {
        // nanoTime is used because it never jumps with wall-clock changes, so the deadline is
        // reliable.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // done is checked before any idling, so a condition already true returns at once.
        while (!done.get()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep gives other threads time to finish work and post results, which the
            // following idle then runs on the main looper.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** What the screen shows: its title, rows, selected row and details text. */
    public static String describe(Activity activity) {
        // The lines written are "Screen:", "Title:", "Row i: title | summary [on]", "Selected:"
        // and "Details: a / b"; tests search for these exact strings.
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        TextView title = (TextView) activity.findViewById(R.id.title_text);
        if (title != null && title.getVisibility() == View.VISIBLE) {
            out.append("Title: ").append(title.getText()).append('\n');
        }
        if (activity instanceof PreferenceActivity) {
            PreferenceActivity screen = (PreferenceActivity) activity;
            ListAdapter rows = screen.getListView().getAdapter();
            // The null check in the loop test means a list with no adapter yet gives no rows
            // instead of throwing.
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                Preference row = (Preference) rows.getItem(i);
                out.append("Row ").append(i).append(": ").append(row.getTitle());
                // An empty summary is left out, so such a row prints as "Row i: title" alone.
                if (row.getSummary() != null && row.getSummary().length() > 0) {
                    out.append(" | ").append(row.getSummary());
                }
                if (row instanceof TwoStatePreference) {
                    out.append(((TwoStatePreference) row).isChecked() ? " [on]" : " [off]");
                }
                out.append('\n');
            }
            Object selected = screen.getListView().getSelectedItem();
            out.append("Selected: ").append(selected == null ? "none" : ((Preference) selected).getTitle()).append('\n');
        }
        // The full details frame is tried first, then the smaller container; a screen with neither
        // prints no Details line.
        View details = activity.findViewById(R.id.detail_frame);
        if (details == null) {
            details = activity.findViewById(R.id.mini_details_container);
        }
        if (details != null) {
            List<String> texts = new ArrayList<String>();
            texts(details, texts);
            // Texts are joined with " / ", which is why a test can look for " / Connected / " to
            // find one whole text among others.
            out.append("Details: ").append(String.join(" / ", texts)).append('\n');
        }
        return out.toString();
    }

    /**
     * Collects non-empty texts depth-first in child order; a view that is not VISIBLE cuts off its
     * whole subtree, and a TextView with empty text adds nothing.
     */
    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Saves a picture of the activity's window. */
    public static void save(Activity activity, File png) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must be set up first; a
        // zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Creates target/screens when it is missing; the result is not checked, so a failure shows
        // up when the stream is opened.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
