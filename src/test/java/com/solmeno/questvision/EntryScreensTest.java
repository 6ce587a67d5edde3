/*
 * Checks the two entry screens. On the safe entry screen each button starts its module, and a
 * module that cannot be resolved leaves the screen open with an error. The launcher shows its
 * diagnostics panel and a tutorial dialog that comes back on each launch until it is dismissed
 * with the positive button. Also hosts find, the prefix-based view lookup the other tests share.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    @Test public void safeEntryButtonsStartModulesAndFailedStartStaysOnScreen() {
        Activity entry = Robolectric.buildActivity(MobileSafeEntryActivity.class).setup().get();
        String[][] buttons = {
                {"Buka Mesin Deteksi", "com.solmeno.questvision.MlKitEngineActivity"},
                {"Fitur Lengkap, Data & Auto-Patcher", "com.solmeno.questvision.MobileLauncherActivity"},
                {"Diagnostik & Laporan Bug", "com.solmeno.questvision.DiagnosticsActivity"}};
        for (String[] button : buttons) {
            find(entry.getWindow().getDecorView(), button[0]).performClick();
            // Each click must start exactly the named activity class.
            assertEquals(button[1], shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        }
        // With activity checking on, Robolectric refuses to start activities missing from the
        // package manager, so removing DiagnosticsActivity makes the third button fail.
        shadowOf(entry.getApplication()).checkActivities(true);
        shadowOf(entry.getPackageManager()).removeActivity(
                new ComponentName(entry, "com.solmeno.questvision.DiagnosticsActivity"));
        find(entry.getWindow().getDecorView(), "Diagnostik & Laporan Bug").performClick();
        // The failed start records no activity, the entry screen does not finish, and it shows the
        // exception's simple class name.
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertFalse(entry.isFinishing());
        assertTrue(find(entry.getWindow().getDecorView(), "Modul tidak dapat dibuka: ActivityNotFoundException")
                .isShown());
    }

    @Test public void launcherShowsDiagnosticsAndTutorialUntilUnderstood() {
        Activity launcher = Robolectric.buildActivity(MobileLauncherActivity.class).setup().get();
        String panel = ((TextView) find(launcher.getWindow().getDecorView(), "DIAGNOSTIK LAUNCHER")).getText().toString();
        // The panel must begin with this exact version name and code.
        assertTrue(panel, panel.startsWith("DIAGNOSTIK LAUNCHER 0.6.0 (27)"));
        assertTrue(panel, panel.contains("\nProfil: " + DeviceCapabilityProfile.inspect(launcher).recommendedProfile()));
        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tutorial.isShowing());
        // The negative button leaves the tutorial enabled, so the next launcher shows a new
        // dialog.
        tutorial.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Robolectric.buildActivity(MobileLauncherActivity.class).setup();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != tutorial && again.isShowing());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive choice finish before the next launcher is built; that launcher
        // then creates no dialog, so the latest one is still again.
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(MobileLauncherActivity.class).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == again);
    }

    /** The first view whose text starts with the given text. */
    static View find(View view, String text) {
        // Searches depth-first in child order and returns the first TextView, subclasses such as
        // Button included, whose text starts with the given text, or null when none does.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
