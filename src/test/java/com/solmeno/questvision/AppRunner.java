/*
 * Runs the real app in Robolectric from the command line, starting with the launcher activity. For
 * each tap step it finds a shown view by text, or an input field by hint, in a showing dialog or
 * else the current activity. It clicks the view or types into it, lets the main looper run, and
 * follows the first explicit activity start. After each step it prints the visible texts and saves
 * a PNG of the screen and any showing dialog, numbered by one counter across the whole run.
 */
package com.solmeno.questvision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way the phone does (the manifest's LAUNCHER activity), prints each screen's
 * texts and writes it as target/screens/NN.png. -Dtap="A|B|..." taps views by their text, one
 * after another; "hint=value" types value into the field with that hint. -Dgrant names
 * permissions to grant (comma separated); -Dextras="key=value,..." adds string extras to every
 * screen it opens. Not a test: run it with -Dtest=AppRunner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class AppRunner {
    /**
     * Number of the next screenshot file; increases once per saved image.
     */
    private int shot;

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives every run the same device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // An unset property splits into one empty string, which the trim check skips.
        for (String permission : System.getProperty("grant", "").split(",")) {
            if (!permission.trim().isEmpty()) shadowOf(app).grantPermissions(permission.trim());
        }
        Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // "|" is escaped because split takes a regular expression.
        for (String tap : System.getProperty("tap", "").split("\\|")) {
            if (tap.isEmpty()) continue;
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog is searched first, so its buttons can be tapped while it covers the
            // activity.
            View root = dialog != null && dialog.isShowing()
                    ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            int split = tap.indexOf('=');
            // An "=" at index 0 is not a field step. When no view has that hint, the whole step
            // text is matched as a view's text instead.
            EditText field = split > 0 ? (EditText) find(root, tap.substring(0, split), true) : null;
            View target = field != null ? field : find(root, tap, false);
            if (target == null) throw new IllegalArgumentException("Tidak ada di layar: " + tap);
            // A disabled view stops the run instead of a click that would silently do nothing.
            if (!target.isEnabled()) throw new IllegalStateException("Nonaktif, tidak bisa diketuk: " + tap);
            System.out.println("\n>>> " + tap);
            if (field != null) field.setText(tap.substring(split + 1));
            else target.performClick();
            settle();
            // Implicit intents, such as system settings, cannot be built as activities here, so
            // they are printed and skipped.
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                System.out.println("(intent: " + next + ")");
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next != null) activity = open(next);
            else show(activity);
        }
    }

    private Activity open(Intent intent) throws Exception {
        // Extras are added to every intent opened, the launcher's included.
        for (String extra : System.getProperty("extras", "").split(",")) {
            int split = extra.indexOf('=');
            if (split > 0) intent.putExtra(extra.substring(0, split), extra.substring(split + 1));
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup runs create, start, resume and the rest of the visible lifecycle before the screen
        // is printed.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        show(activity);
        return activity;
    }

    private void show(Activity activity) throws Exception {
        System.out.println("\n=== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        screenshot(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog");
            print(dialog.getWindow().getDecorView());
            screenshot(dialog.getWindow().getDecorView());
        }
    }

    private static void settle() throws Exception {
        // Waits in real time, 1.5 s unless -Dwait overrides, idling the looper so work posted from
        // background threads runs. It then advances the clock one second for delayed posts.
        long until = System.currentTimeMillis() + Long.getLong("wait", 1500L);
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in parentheses; any other empty TextView prints
            // nothing.
            String value = text.getText().length() > 0 || !(view instanceof EditText)
                    ? text.getText().toString() : "(" + text.getHint() + ")";
            // Buttons are bracketed, and disabled ones are marked.
            if (!value.isEmpty()) System.out.println(view instanceof android.widget.Button
                    ? "[" + value + "]" + (view.isEnabled() ? "" : " (nonaktif)") : value);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static View find(View view, String text, boolean hint) {
        // Only shown views match, and the first in depth-first order wins. A null hint becomes the
        // string "null".
        if (view instanceof TextView && view.isShown() && text.equals(String.valueOf(hint
                ? ((TextView) view).getHint() : ((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void screenshot(View root) throws Exception {
        // A view not yet laid out has no size to draw, so it is skipped and uses no number.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d.png", shot++));
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("(layar: " + file + ")");
    }
}
