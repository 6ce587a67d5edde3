/*
 * Tests DepthScanActivity and ArCameraBackgroundRenderer under Robolectric with ARCore. The first
 * test drives the GL callbacks by hand, records five views and checks each view's files: 16-bit
 * little-endian depth, one confidence byte per pixel, a JPEG matching the stored intrinsics, and a
 * pose that changes between views. The others cover a denied camera permission and the background
 * texture coordinates in portrait and landscape.
 */
package com.solmeno.questvision;

import static com.solmeno.questvision.EntryScreensTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.google.ar.core.Config;
import com.google.ar.core.Session;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DepthScanTest {
    @Test public void scanRecordsDepthConfidenceRgbIntrinsicsAndPosePerView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, so the activity opens the camera without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        DepthScanActivity scan = Robolectric.buildActivity(DepthScanActivity.class,
                new Intent(app, DepthScanActivity.class).putExtra("target_label", "kursi")).setup().get();
        View root = scan.getWindow().getDecorView();
        // The GL thread's part.
        scan.onSurfaceCreated(null, null);
        scan.onSurfaceChanged(null, 1080, 1920);
        // Each drawAfter advances the clock and then renders one frame.
        drawAfter(scan, 1600);
        assertNotNull(find(root, "Gerakkan ponsel perlahan sampai tracking aktif"));

        find(root, "Mulai Depth").performClick();
        // Starting creates the session folder and its session.json at once, before any view is
        // recorded.
        File[] scans = new File(app.getFilesDir(), "vision_inventory/scan_sessions").listFiles();
        assertEquals(1, scans.length);
        JSONObject session = new JSONObject(new String(Files.readAllBytes(new File(scans[0], "session.json").toPath())));
        assertEquals(2, session.getInt("schema"));
        assertEquals("kursi", session.getString("target_label"));

        // Tracking from the fourth frame; 1.6 s apart the camera turns 32 degrees, a new sector each view.
        drawAfter(scan, 1600);
        drawAfter(scan, 1600);
        for (int view = 1; view <= 5; view++) {
            drawAfter(scan, 1600);
            // Each tracked frame records one view and fills one more of the 12 coverage sectors.
            assertNotNull(find(root, "REKAM DEPTH: " + view + " frame | cakupan " + view + "/12"));
        }
        find(root, "Stop Depth").performClick();
        assertNotNull(find(root, "Depth tersimpan: 5 sudut"));

        File views = new File(scans[0], "views.jsonl");
        // views.jsonl is written in the background, so the test polls up to 10 s for all five
        // lines.
        long until = System.currentTimeMillis() + 10_000;
        while ((!views.exists() || Files.readAllLines(views.toPath()).size() < 5) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> rows = Files.readAllLines(views.toPath());
        assertEquals(5, rows.size());
        JSONArray previousPosition = null;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = new JSONObject(rows.get(i));
            assertEquals(i + 1, row.getInt("view_index"));
            int width = row.getInt("depth_width"), height = row.getInt("depth_height");
            byte[] depth = Files.readAllBytes(new File(scans[0], row.getString("depth_file")).toPath());
            // Two bytes per depth pixel.
            assertEquals(width * height * 2, depth.length);
            // One confidence byte per pixel.
            assertEquals(width * height, new File(scans[0], row.getString("confidence_file")).length());
            // The centre sees the object about 1 m ahead; the corner the far background.
            ByteBuffer millimetres = ByteBuffer.wrap(depth).order(ByteOrder.LITTLE_ENDIAN);
            // Index of the middle pixel, times two for the byte offset; masking with 0xffff reads
            // the value as unsigned millimetres.
            int centre = millimetres.getShort((height / 2 * width + width / 2) * 2) & 0xffff;
            assertTrue("centre " + centre, centre > 600 && centre < 1000);
            // Offset 0 is the top-left corner pixel.
            assertTrue((millimetres.getShort(0) & 0xffff) > 2000);
            byte[] jpeg = Files.readAllBytes(new File(scans[0], row.getString("rgb_file")).toPath());
            // Every JPEG starts with the bytes FF D8.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
            Bitmap rgb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            JSONObject intrinsics = row.getJSONObject("image_intrinsics");
            assertEquals(rgb.getWidth(), intrinsics.getInt("image_width"));
            assertEquals(rgb.getHeight(), intrinsics.getInt("image_height"));
            // The principal point sits exactly at the image centre.
            assertTrue(intrinsics.getDouble("fx") > 0 && intrinsics.getDouble("cx") == rgb.getWidth() / 2.0);
            JSONObject pose = row.getJSONObject("camera_pose_world_from_camera");
            assertEquals(4, pose.getJSONArray("quaternion_xyzw").length());
            JSONArray position = pose.getJSONArray("translation_xyz_m");
            // Comparing JSON text means each view must have moved from the one before.
            assertFalse(position.toString().equals(String.valueOf(previousPosition)));
            previousPosition = position;
        }
        find(root, "Selesai").performClick();
        assertTrue(scan.isFinishing());
    }

    @Test public void refusedCameraDisablesRecordingAndEarlyStartSaysDepthNotReady() {
        // No permission is granted here, so setup makes the activity request the camera.
        ActivityController<DepthScanActivity> controller = Robolectric.buildActivity(DepthScanActivity.class).setup();
        DepthScanActivity scan = controller.get();
        View root = scan.getWindow().getDecorView();
        find(root, "Mulai Depth").performClick();
        // Starting before depth data exists only shows a toast.
        assertEquals("Raw Depth belum tersedia", ShadowToast.getTextOfLatestToast());

        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNotNull(find(root, "Izin kamera diperlukan untuk depth scan"));
        // After denial the start button stays disabled.
        assertFalse(find(root, "Mulai Depth").isEnabled());
        // Back from the dialog the screen resumes and asks no more.
        controller.pause().resume();
        // The same request object means resuming did not ask again.
        assertSame(request, shadowOf(scan).getLastRequestedPermission());
    }

    @Test public void cameraBackgroundTextureFollowsDisplayGeometry() throws Exception {
        Session session = new Session(RuntimeEnvironment.getApplication());
        session.configure(new Config(session));
        session.resume();
        ArCameraBackgroundRenderer renderer = new ArCameraBackgroundRenderer();
        int texture = renderer.createOnGlThread();
        assertTrue(texture > 0);
        session.setCameraTextureName(texture);
        // Portrait: the landscape sensor image turned a quarter, its sides cropped to fill the view.
        session.setDisplayGeometry(Surface.ROTATION_0, 1080, 1920);
        renderer.draw(session.update());
        // Eight floats are four (u, v) corners. Values of 0.125 and 0.875 keep the middle 0.75 of
        // the axis, cutting 0.125 from each end.
        assertArrayEquals(new float[] {1f, .875f, 1f, .125f, 0f, .875f, 0f, .125f}, renderer.texCoords, 1e-6f);
        session.setDisplayGeometry(Surface.ROTATION_90, 1920, 1080);
        renderer.draw(session.update());
        // In landscape the quarter turn is gone, so the corners pair up differently while the crop
        // stays on the same axis.
        assertArrayEquals(new float[] {0f, .875f, 1f, .875f, 0f, .125f, 1f, .125f}, renderer.texCoords, 1e-6f);
    }

    private static void drawAfter(DepthScanActivity scan, long millis) {
        // Advancing the main looper's clock makes time pass between frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        scan.onDrawFrame(null);
    }
}
