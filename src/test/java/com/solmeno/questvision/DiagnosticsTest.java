/*
 * Exercises the diagnostics features through real screens under Robolectric. It covers failures
 * recorded by VisionDiagnostics, the report screen with its share and clear buttons, the
 * launcher's preflight dialog, the geotag status screen, safe-mode gating of the detection engine,
 * and capture of uncaught worker exceptions. Screens are reached by clicking launcher buttons and
 * building the activity each click starts, and text is located with EntryScreensTest.find by its
 * leading words. Crash records persist for the application, so each test writes that state first
 * and reads it back through freshly built activities.
 */
package com.solmeno.questvision;

import static com.solmeno.questvision.EntryScreensTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Each test writes its crash records, granted permissions and system features through this
     * application object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the screen the launcher's button starts. */
    private Activity openFromLauncher(String button) {
        // The launcher must go through setup so its buttons exist before the click; the started
        // intent is passed on to the new activity so any extras arrive with it.
        Activity launcher = Robolectric.buildActivity(MobileLauncherActivity.class).setup().get();
        find(launcher.getWindow().getDecorView(), button).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        try {
            // The target class is resolved from the intent's component name, so any screen the
            // launcher opens can be built without the test naming its type.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so a wrong component name fails the test instead of
            // widening the method's signature.
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, String start) {
        // find only ever matches a TextView, so the cast holds; when no view matches, find returns
        // null and the test fails here with a NullPointerException.
        return ((TextView) find(activity.getWindow().getDecorView(), start)).getText().toString();
    }

    @Test public void reportShowsFailureSharesItAndClearKeepsCrashCount() {
        // Recording the failure before the screen is built lets the report show it on first
        // display, formatted as the simple class name, a colon and the message.
        VisionDiagnostics.persistFailure(app, "engine/camera", new IllegalStateException("kamera sibuk"));
        Activity screen = openFromLauncher("Diagnostik & Kirim Laporan Bug");
        String report = text(screen, "KIM VISION DIAGNOSTIC REPORT");
        // The expected text includes the surrounding newlines so the whole line is matched, not a
        // fragment inside another line.
        assertTrue(report, report.contains("\nLast stage: engine/camera\n"));
        assertTrue(report, report.contains("\nLast error: IllegalStateException: kamera sibuk\n"));
        assertTrue(report, report.contains("\"event\":\"failure\""));
        // The expected profile comes from the same inspection the screen uses, so the check holds
        // on whatever device Robolectric emulates.
        assertTrue(report, report.contains("Recommended profile: "
                + DeviceCapabilityProfile.inspect(app).recommendedProfile()));

        find(screen.getWindow().getDecorView(), "Kirim Laporan Bug").performClick();
        // Sharing goes through a chooser, and the actual ACTION_SEND intent is carried inside it
        // as EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Laporan Bug KIM Vision"));
        String sent = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must equal the displayed report exactly, not a shortened copy.
        assertEquals(text(screen, "KIM VISION DIAGNOSTIC REPORT"), sent);
        assertTrue(sent, sent.contains("Last error: IllegalStateException: kamera sibuk"));

        // After clearing, stage and error read none and the event list is empty, yet the
        // consecutive crash count stays at 1, so clearing the log does not reset safe-mode
        // counting.
        find(screen.getWindow().getDecorView(), "Hapus Log Diagnostik").performClick();
        report = text(screen, "KIM VISION DIAGNOSTIC REPORT");
        assertTrue(report, report.contains("\nLast stage: none\nLast error: none\n"));
        assertTrue(report, report.endsWith("\nno events\n"));
        assertEquals(1, VisionDiagnostics.consecutiveCrashCount(app));
    }

    @Test public void preflightDialogHasSevenLinesWithOkOrReason() {
        // Robolectric starts with no camera feature and no permissions, so the camera and GPS
        // lines give reasons while the detection model and storage lines already pass.
        String[] without = preflight().split("\n");
        assertEquals(7, without.length);
        assertEquals("Kamera: tidak ada kamera di perangkat", without[0]);
        assertEquals("Model deteksi: OK", without[1]);
        assertEquals("GPS: izin lokasi belum diberikan", without[4]);
        assertEquals("Penyimpanan: OK", without[6]);

        // With the camera feature present, the camera line moves from a missing camera to a
        // missing permission: the feature is checked before the permission.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(preflight().startsWith("Kamera: izin kamera belum diberikan\n"));

        // Granting both permissions and enabling the GPS provider turns both lines to OK while the
        // line count stays at seven.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String[] with = preflight().split("\n");
        assertEquals(7, with.length);
        assertEquals("Kamera: OK", with[0]);
        assertEquals("GPS: OK", with[4]);
        // Microphone, TTS and network results depend on the emulated environment, so only their
        // prefixes and positions are checked.
        assertTrue(with[2] + with[3] + with[5], with[2].startsWith("Mikrofon: ")
                && with[3].startsWith("TTS: ") && with[5].startsWith("Jaringan: "));
    }

    private String preflight() {
        // A new launcher is built on each call so the dialog reflects the permissions and features
        // set just before.
        Activity launcher = Robolectric.buildActivity(MobileLauncherActivity.class).setup().get();
        find(launcher.getWindow().getDecorView(), "Tes Semua Komponen").performClick();
        // The dialog must be showing, not merely created, for its message to count.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test public void geotagStatusFollowsPermissionGpsAndFix() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Activity screen = openFromLauncher("GPS & Geotag Lokasi");
        // The whole status is one TextView beginning with the permission line.
        String status = text(screen, "Izin lokasi:");
        assertTrue(status, status.startsWith("Izin lokasi: belum diberikan\n"));
        assertTrue(status, status.contains("\nLokasi terakhir: tidak dapat dibaca tanpa izin\n"));
        assertTrue(status, status.endsWith("Geotag belum dapat dipakai: berikan izin lokasi."));

        find(screen.getWindow().getDecorView(), "Izinkan Akses Lokasi").performClick();
        // Clicking the permission button records a request whose first permission must be fine
        // location.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Robolectric does not answer permission requests on its own, so the test grants them,
        // enables GPS, plants a fix taken three minutes ago, and only then delivers the result by
        // hand so the screen refreshes with all of it in place.
        shadowOf(app).grantPermissions(asked);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.175392); fix.setLongitude(106.827153); fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis() - 3 * 60_000L);
        shadowOf(manager).simulateLocation(fix);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        status = text(screen, "Izin lokasi:");
        // Worked example: latitude -6.175392 is shown as -6.17539 and longitude 106.827153 as
        // 106.82715 (five decimals), accuracy 8f as ±8 m, and a fix 3 × 60,000 ms old as 3 menit
        // lalu.
        assertEquals("Izin lokasi: diberikan\nGPS: aktif\nLokasi terakhir: -6.17539, 106.82715 (±8 m), "
                + "3 menit lalu\n\nGeotag siap dipakai.", status);

        find(screen.getWindow().getDecorView(), "Buka Pengaturan Lokasi").performClick();
        // The settings button must open the system location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test public void threeFailuresInTenMinutesOpenEngineInSafeMode() {
        // A null throwable is accepted; only the stage is recorded.
        VisionDiagnostics.persistFailure(app, "engine/a", null);
        VisionDiagnostics.persistFailure(app, "engine/b", null);
        // Two failures show a count of 2 without the safe-mode marker, and the engine is started
        // without safe_mode set.
        assertTrue(launcherPanel().contains("\nCrash beruntun: 2\n"));
        assertFalse(engineSafeMode());
        VisionDiagnostics.persistFailure(app, "engine/c", null);
        // The third failure within the window adds the marker and the engine is started with
        // safe_mode true.
        assertTrue(launcherPanel().contains("\nCrash beruntun: 3 • MODE AMAN AKTIF\n"));
        assertTrue(engineSafeMode());
        VisionDiagnostics.clear(app);
        // Clearing the log leaves safe mode on, because the crash count survives it.
        assertTrue(engineSafeMode());

        // The same count with its last crash 11 minutes ago is outside the window, and the next
        // failure starts a new count.
        app.getSharedPreferences("quest_vision", Context.MODE_PRIVATE).edit()
                .putLong("last_crash_epoch_ms", System.currentTimeMillis() - 11 * 60_000L).commit();
        // The count is still three, but moving the last crash 11 minutes back puts it outside the
        // ten-minute window, so safe mode is off.
        assertFalse(engineSafeMode());
        VisionDiagnostics.persistFailure(app, "engine/d", null);
        // The count restarts at 1 rather than growing to 4.
        assertEquals(1, VisionDiagnostics.consecutiveCrashCount(app));
    }

    private String launcherPanel() {
        // A new launcher is built so its panel shows the crash state as persisted right now.
        return text(Robolectric.buildActivity(MobileLauncherActivity.class).setup().get(), "DIAGNOSTIK LAUNCHER");
    }

    private boolean engineSafeMode() {
        Activity launcher = Robolectric.buildActivity(MobileLauncherActivity.class).setup().get();
        find(launcher.getWindow().getDecorView(), "Buka Mesin Deteksi").performClick();
        // The flag reads false when the started intent carries no safe_mode extra.
        return shadowOf(launcher).getNextStartedActivity().getBooleanExtra("safe_mode", false);
    }

    @Test public void uncaughtWorkerExceptionIsRecorded() throws Exception {
        // Static state outlives a Robolectric test: let this test's application be the one the
        // handler captures.
        Field installed = VisionDiagnostics.class.getDeclaredField("installed");
        // Resetting the private static flag lets the next setup install a handler that captures
        // this test's application.
        installed.setAccessible(true);
        installed.set(null, false);
        // Clearing the default handler keeps an earlier test's handler from receiving this
        // thread's exception.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Robolectric.buildActivity(MobileSafeEntryActivity.class).setup();
        // The thread name appears in the recorded stage as uncaught/analisis-1.
        Thread worker = new Thread(() -> { throw new IllegalStateException("pekerja gagal"); }, "analisis-1");
        worker.start();
        // The handler runs on the worker before it terminates, so after join the failure is
        // already recorded when the panel is read.
        worker.join();
        assertTrue(launcherPanel().endsWith(
                "\nError mesin terakhir [uncaught/analisis-1]: IllegalStateException: pekerja gagal"));
    }
}
