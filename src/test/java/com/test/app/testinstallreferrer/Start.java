/*
 * Runs MainActivity from the command line by running its own test method through JUnitCore, so
 * that Robolectric builds the Android runtime; the arguments reach the test as one system
 * property. run() turns each key=value word into an entry of the fake store's Bundle, or makes the
 * store unbindable when there are none. It then launches the activity, prints every text field
 * after startup and after each api, library or clear word, and can render the screen to a PNG with
 * native graphics at the configured 360x740 dp xhdpi size. STORE, putStore and fields are shared
 * with MainActivityTest.
 */
package com.test.app.testinstallreferrer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start: does the device's part and runs MainActivity under Robolectric. Words: the store's
 * referrer details as key=value (none: no store on the device), api, library and clear to tap those
 * Buttons in order, screen=FILE for a PNG of the screen at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class Start {
    /**
     * The same package and class that InstallReferrerClient binds, so a service registered here
     * answers the client.
     */
    static final ComponentName STORE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    public static void main(String[] args) {
        // JUnit passes no arguments to a test method, so they travel as one joined property; run()
        // splits on whitespace again, so a value cannot contain spaces.
        System.setProperty("start.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only when the test passed, and each failure's trace is printed
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Bundle details = new Bundle();
        String screen = null;
        // An empty property splits to a single "", which has no '=' and is skipped.
        String[] words = System.getProperty("start.args", "").trim().split("\\s+");
        for (String word : words) {
            // The limit of 2 keeps later '=' signs in the value: install_referrer=utm_source=a
            // gives the key install_referrer and the value utm_source=a.
            String[] pair = word.split("=", 2);
            if (pair.length < 2) {
                continue;
            } else if (pair[0].equals("screen")) {
                screen = pair[1];
            } else if (pair[0].endsWith("_seconds")) {
                // A value that is not a number makes parseLong throw, which fails the run.
                details.putLong(pair[0], Long.parseLong(pair[1]));
            } else if (pair[0].equals(MainActivity.PREF_API_PREREGISTRATION_BOOLEAN)) {
                details.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
            } else if (pair[0].equals(MainActivity.PREF_API_ATTESTATION_TOKEN)) {
                // The token is stored as the UTF-8 bytes of the text given.
                details.putByteArray(pair[0], pair[1].getBytes(StandardCharsets.UTF_8));
            } else {
                details.putString(pair[0], pair[1]);
            }
        }
        // Bare words such as api carry no '=', so "api library" alone adds no details and leaves
        // the store unbindable.
        if (details.isEmpty()) {
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(STORE);
        } else {
            putStore(details);
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        print(content, "start");
        for (String word : words) {
            // Taps follow the order of the words and may repeat; unknown words map to 0 and are
            // ignored.
            int button = word.equals("api") ? R.id.btn_api : word.equals("library") ? R.id.btn_library
                    : word.equals("clear") ? R.id.btn_clear : 0;
            if (button != 0) {
                activity.findViewById(button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                print(content, word);
            }
        }
        if (screen != null) {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screen)) {
                // PNG is lossless, so compress ignores the quality of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** Puts the store on the device, holding these referrer details for this app. */
    static void putStore(Bundle details) {
        GetInstallReferrerService service = new GetInstallReferrerService();
        // The details are keyed by this app's package name, which is what the client sends as
        // package_name.
        service.put(RuntimeEnvironment.getApplication().getPackageName(), details);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(STORE, service);
    }

    private static void print(View content, String after) {
        System.out.println("== after " + after);
        fields(content, new LinkedHashMap<>()).forEach((id, text) -> System.out.println(id + ": " + text));
    }

    /** Every text field below the view, in layout order, by its id. */
    static Map<String, String> fields(View view, Map<String, String> found) {
        // The walk is depth-first over children, so entries follow layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), found);
            }
        } else if (view instanceof TextView && !(view instanceof Button)) {
            // A field without an id makes getResourceEntryName throw; a repeated id overwrites the
            // text but keeps its first position.
            found.put(view.getResources().getResourceEntryName(view.getId()), ((TextView) view).getText().toString());
        }
        return found;
    }
}
