/*
 * Drives MlKitEngineActivity with synthetic NV21 frames handed to Robolectric's shadow camera. It
 * then checks the status line, the rows appended to vision_events/events.jsonl, the tap-to-verdict
 * flow, the Scan 3D handoff and the camera release. Further tests cover a sideways sensor with
 * pause, safe mode with missing camera permission, and VisionActivityAnalyzer fed hand-made
 * detections. Frame results arrive asynchronously, so feed polls the status text, idling the main
 * looper, until the frame's number shows. Camera info registered on ShadowCamera is static and is
 * cleared after every test.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Frame size shared by feed, the analyzer calls and the touch scaling.
     */
    private static final int W = 640, H = 480;

    @Test public void personMovingRightGetsBoxZoneEventsCountVerdictAndScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission must be granted before the start click, or the engine requests it and
        // opens no camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MlKitEngineActivity engine = Robolectric.buildActivity(MlKitEngineActivity.class).setup().get();
        View root = engine.getWindow().getDecorView();
        EntryScreensTest.find(root, "Mulai Kamera").performClick();
        Camera camera = engine.camera;
        assertNotNull(camera);
        File events = new File(app.getFilesDir(), "vision_events/events.jsonl");

        // x = -1 draws no rectangle: frame 1 reports no object and the events file is not created.
        feed(engine, 1, -1);
        assertTrue(status(engine).endsWith("Frame 1: tidak ada objek"));
        assertFalse(events.exists());
        // The rectangle's left edge steps 60 px per frame: 20, 80, … 560 for frames 2 to 11,
        // crossing the 640-px width from left to right.
        for (int i = 0; i < 10; i++) feed(engine, i + 2, 20 + 60 * i);
        assertTrue(status(engine), status(engine).endsWith("Frame 11: Orang 100%"));

        List<String> zones = new ArrayList<>();
        JSONObject movement = null;
        // Each line is one JSON object; zone entries carry schema 1, movement carries schema 2,
        // and the assertNull allows only one movement row.
        for (String line : Files.readAllLines(events.toPath())) {
            JSONObject row = new JSONObject(line);
            if (row.getString("event_type").equals("zone_entry")) {
                assertEquals(1, row.getInt("schema"));
                assertEquals("person", row.getString("label"));
                zones.add(row.getString("zone"));
            } else if (row.getString("event_type").equals("movement")) {
                assertNull(movement);
                movement = row;
            }
        }
        // Zones must appear in crossing order, each exactly once.
        assertEquals(Arrays.asList("kiri", "tengah", "kanan"), zones);
        assertEquals(2, movement.getInt("schema"));
        assertEquals("right", movement.getString("direction"));
        assertTrue(((TextView) EntryScreensTest.find(root, "Event orang: 3 | terakhir: Orang masuk zona kanan"))
                .isShown());

        // The last box spans x 560..640, y 120..340 of the frame, drawn scaled to fit the view.
        View frame = findByDescription(root, "Frame kamera dengan kotak deteksi");
        // Fit scaling keeps the aspect ratio by taking the smaller ratio; for a 320×240 view the
        // scale is 0.5, so frame point (600, 230) is touched at (300, 115).
        float scale = Math.min(frame.getWidth() / (float) W, frame.getHeight() / (float) H);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at the same point form a tap inside the last box, since 600 lies in
            // 560..640 and 230 in 120..340.
            frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 600 * scale, 230 * scale, 0));
        }
        AlertDialog verdict = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(verdict);
        verdict.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the verdict's work posted to the main looper finish before a fresh store
        // reads the observation count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, new ObjectKnowledgeStore(app, false).observationCount());

        EntryScreensTest.find(root, "Scan 3D").performClick();
        Intent scan = shadowOf(engine).getNextStartedActivity();
        assertEquals(DepthScanActivity.class.getName(), scan.getComponent().getClassName());
        // Scan 3D passes the label of the tapped detection as target_label.
        assertEquals("person", scan.getStringExtra("target_label"));

        EntryScreensTest.find(root, "Stop").performClick();
        // Stop must release the camera and clear the field, so nothing holds it afterwards.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(engine.camera);
    }

    @Test public void frameFromSidewaysSensorIsTurnedUprightAndPauseStopsCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // ShadowCamera info is registered before the activity is built so camera 0 reports a
        // 90-degree sensor when opened.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ActivityController<MlKitEngineActivity> controller = Robolectric.buildActivity(MlKitEngineActivity.class).setup();
        MlKitEngineActivity engine = controller.get();
        EntryScreensTest.find(engine.getWindow().getDecorView(), "Mulai Kamera").performClick();
        // Tall at the sensor's left edge: lying across the middle of the upright 480x640 picture.
        feed(engine, 1, 20);
        // The rectangle is reported as a generic object rather than a person in this sideways
        // case.
        assertTrue(status(engine), status(engine).endsWith("Frame 1: Objek 100%"));
        assertTrue(Files.readString(new File(app.getFilesDir(), "vision_events/events.jsonl").toPath())
                .contains("\"zone\":\"tengah\""));
        // Pausing through the controller stops the camera and the status then reads exactly the
        // stop message.
        controller.pause();
        assertEquals("Kamera berhenti.", status(engine));
    }

    @After public void forgetCameras() {
        // ShadowCamera keeps camera info in static state that would otherwise carry into later
        // tests.
        ShadowCamera.clearCameraInfo();
    }

    @Test public void withoutPermissionNothingStartsAndSafeModeClearsCrashCount() {
        Application app = RuntimeEnvironment.getApplication();
        // Three failures in a row are enough for shouldUseSafeMode to return true.
        for (int i = 0; i < 3; i++) VisionDiagnostics.persistFailure(app, "test", new IllegalStateException());
        assertTrue(VisionDiagnostics.shouldUseSafeMode(app));
        MlKitEngineActivity engine = Robolectric.buildActivity(MlKitEngineActivity.class,
                new Intent(app, MlKitEngineActivity.class).putExtra("safe_mode", true)).setup().get();
        // Idling runs the work the activity posts on start before its status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(status(engine).startsWith("Mode aman"));
        // Opening the engine in safe mode resets the crash count to 0, unlike
        // VisionDiagnostics.clear.
        assertEquals(0, VisionDiagnostics.consecutiveCrashCount(app));
        // Without the CAMERA permission the start click only requests it and leaves the camera
        // null.
        EntryScreensTest.find(engine.getWindow().getDecorView(), "Mulai Kamera").performClick();
        assertTrue(status(engine).startsWith("Kamera butuh izin CAMERA"));
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(engine).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(engine.camera);
    }

    @Test public void analyzerDwellsOncePerTrackGivesDirectionAndFlagsLowConfidence() {
        VisionActivityAnalyzer analyzer = new VisionActivityAnalyzer();
        List<VisionActivityAnalyzer.Event> events = new ArrayList<>();
        // Nineteen updates run from 0 to 9,000 ms in 500-ms steps.
        for (long t = 0; t <= 9_000; t += 500) {
            // Track 1 stands still; track 2 moves left 25 px per step with a low score;
            // an item without a tracking id is never followed.
            events.addAll(analyzer.update(Arrays.asList(item(1, 100, 0.9f),
                    item(2, 600 - t / 20f, 0.4f), item(-1, 300, 0.9f)), W, t));
        }
        // Only tracks 1 and 2 give events: one movement for track 2, then one dwell for each
        // track, none repeated later.
        assertEquals(3, events.size());
        VisionActivityAnalyzer.Event moved = events.get(0);
        assertEquals("movement", moved.type);
        assertEquals(2, moved.trackId);
        assertEquals("left", moved.direction);
        // Track 2's centre is 600 - t/20, so at 4,500 ms it sits at 375, 225 px left of its start,
        // when the movement is first reported.
        assertEquals(4_500, moved.occurredAtMs);
        assertEquals(0.4f, moved.confidence, 1e-6);
        assertTrue(moved.requiresPhysicalVerification);
        assertEquals(Arrays.asList("dwell", "dwell"), Arrays.asList(events.get(1).type, events.get(2).type));
        assertEquals(1, events.get(1).trackId);
        // Track 1 has stood still from 0 ms, and its single dwell is reported with a 5,000-ms
        // duration.
        assertEquals(5_000, events.get(1).durationMs);
        // Only the low-score track (0.4) is flagged for physical verification; the 0.9 track is
        // not.
        assertFalse(events.get(1).requiresPhysicalVerification);
        assertEquals(2, events.get(2).trackId);
        assertTrue(events.get(2).requiresPhysicalVerification);
    }

    private static DetectionItem item(int track, float centreX, float score) {
        // Every item is an 80-by-220 person box centred on centreX, always spanning y 100..320.
        return new DetectionItem(track, "person", "Orang", score, Float.NaN,
                new RectF(centreX - 40, 100, centreX + 40, 320));
    }

    /** Feeds an NV21 frame (dark plain background, a light 80x220 rectangle at x, none if x < 0). */
    private static void feed(MlKitEngineActivity engine, int number, int x) throws Exception {
        // NV21 holds W×H luma bytes plus W×H/2 interleaved chroma bytes: 640 × 480 × 3/2 =
        // 460,800.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, 0, W * H, (byte) 40);
        // Chroma 128 is neutral, so the frame has no colour; luma 40 gives a dark background.
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        // The x >= 0 test ends the loop at once for no rectangle; otherwise rows 120..339 get luma
        // 210 over columns x..x+79.
        for (int y = 120; x >= 0 && y < 340; y++) Arrays.fill(nv21, y * W + x, y * W + x + 80, (byte) 210);
        // invokePreviewCallback hands the bytes to whatever preview callback the engine registered
        // on its camera.
        shadowOf(engine.camera).invokePreviewCallback(nv21);
        long until = System.currentTimeMillis() + 10_000;
        // Polls for up to 10 seconds, idling the main looper so results posted back from
        // processing are shown.
        while (!status(engine).contains("Frame " + number + ":") && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // On a timeout the current status text becomes the failure message.
        assertTrue(status(engine), status(engine).contains("Frame " + number + ":"));
    }

    private static String status(MlKitEngineActivity engine) {
        ViewGroup content = engine.findViewById(android.R.id.content);
        // The status is the second child of the content view's first child, so reordering that
        // layout breaks this lookup.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    private static View findByDescription(View view, String description) {
        // String.valueOf turns a missing description into the text null, so views without one
        // never match.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }
}
