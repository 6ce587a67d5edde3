/*
 * Records an RGB-D scan of one object with ARCore raw depth. The GL surface calls onDrawFrame
 * continuously; it updates the ARCore session and draws the camera background. While recording and
 * tracking, it captures at most one view every 1.4 seconds. Each capture copies the 16-bit depth
 * plane, the 8-bit confidence plane, both intrinsics and the pose on the GL thread, then passes
 * them to a single-thread writer. The writer saves raw files, an optional JPEG and one views.jsonl
 * line under the folder that startRecording created. Camera yaw is binned into twelve sectors,
 * which the reticle overlay lights up as they are reached. Recording needs a session with raw
 * depth support, which resumeArCore creates once camera permission is granted.
 */
package com.solmeno.questvision;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.Image;
import android.media.ToneGenerator;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DepthScanActivity extends Activity implements GLSurfaceView.Renderer {
    /**
     * Request code matched in onRequestPermissionsResult to recognise the camera permission
     * answer.
     */
    private static final int CAMERA_PERMISSION = 1901;
    /**
     * Minimum gap between captures, compared against elapsedRealtime. At 30 frames per second this
     * keeps roughly one frame in 42.
     */
    private static final long CAPTURE_INTERVAL_MS = 1_400L;

    private final ArCameraBackgroundRenderer background = new ArCameraBackgroundRenderer();
    /**
     * One worker thread runs tasks in submission order, so files and views.jsonl rows are written
     * one capture at a time, in view-index order.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Yaw sectors 0 to 11 reached in the current recording. Its size feeds the status count and
     * movementGuidance.
     */
    private final Set<Integer> coverageSectors = new HashSet<>();

    private GLSurfaceView surfaceView;
    private ReticleView reticleView;
    private TextView statusView;
    private Button recordButton;
    private ToneGenerator toneGenerator;
    private Session session;
    private File scanDirectory;
    private String scanId;
    private String targetLabel;
    /**
     * Stays 0 until onSurfaceCreated builds the camera texture; onDrawFrame does nothing while it
     * is 0.
     */
    private int textureId;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * Captures in the current recording. It is pre-incremented, so the first view gets index 1 and
     * the name view-0001.
     */
    private int viewIndex;
    /**
     * Reset to 0 on start. Because elapsedRealtime counts from boot, the first tracked frame after
     * that qualifies at once.
     */
    private long lastCaptureAt;
    private long lastStatusAt;
    /**
     * After the first install prompt, requestInstall is called with false so the user is not
     * prompted again.
     */
    private boolean installRequested;
    private boolean cameraRefused;
    private boolean depthSupported;
    /**
     * Written on the UI thread and read on the GL thread in onDrawFrame, hence volatile.
     */
    private volatile boolean recording;
    /**
     * Read by showStatus, which runs on the GL and writer threads as well as the UI thread.
     */
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetLabel = getIntent().getStringExtra("target_label");
        // A missing or blank extra falls back to "object", which ends up as target_label in
        // session.json.
        if (targetLabel == null || targetLabel.trim().isEmpty()) targetLabel = "object";
        // Notification-stream tone generator at volume 35 on the 0 to 100 scale, used for the
        // coverage beep.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 35);
        buildUi();
    }

    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        surfaceView = new GLSurfaceView(this);
        // Asks to keep the EGL context across pause so the camera texture id stays usable after
        // resume.
        surfaceView.setPreserveEGLContextOnPause(true);
        surfaceView.setEGLContextClientVersion(2);
        // Requests 8-bit RGBA, a 16-bit depth buffer and no stencil.
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        surfaceView.setRenderer(this);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Added after the GL surface, so FrameLayout draws the reticle on top of the camera image.
        reticleView = new ReticleView(this);
        reticleView.setContentDescription("Kotak fokus objek dan indikator cakupan dua belas sudut");
        root.addView(reticleView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        statusView = new TextView(this);
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(14f);
        statusView.setBackgroundColor(Color.argb(210, 4, 10, 15));
        statusView.setPadding(dp(14), dp(10), dp(14), dp(10));
        statusView.setText("Menyiapkan ARCore Raw Depth...");
        root.addView(statusView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout controls = new LinearLayout(this);
        controls.setPadding(dp(8), dp(6), dp(8), dp(8));
        controls.setBackgroundColor(Color.argb(220, 4, 10, 15));
        recordButton = button("Mulai Depth", v -> toggleRecording());
        controls.addView(recordButton, new LinearLayout.LayoutParams(0, dp(54), 1f));
        // Stops first so the saved-count status is set; queued writes keep running on the writer
        // until onDestroy waits for them.
        Button finish = button("Selesai", v -> {
            stopRecording();
            finish();
        });
        LinearLayout.LayoutParams finishParams = new LinearLayout.LayoutParams(0, dp(54), 1f);
        finishParams.setMargins(dp(8), 0, 0, 0);
        controls.addView(finish, finishParams);
        root.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Pads the root by the system window insets so the status bar text and buttons sit clear
        // of the system bars.
        applySafeInsets(root);
        setContentView(root);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void toggleRecording() {
        // Both values are set only by resumeArCore. Before it succeeds, the button just shows a
        // toast.
        if (!depthSupported || session == null) {
            Toast.makeText(this, "Raw Depth belum tersedia", Toast.LENGTH_LONG).show();
            return;
        }
        if (recording) stopRecording();
        else startRecording();
    }

    private void startRecording() {
        // Id is wall-clock milliseconds, then "-depth-", then the first 8 characters of a random
        // UUID. It names a new folder per recording.
        scanId = System.currentTimeMillis() + "-depth-" + UUID.randomUUID().toString().substring(0, 8);
        scanDirectory = new File(new File(getFilesDir(), "vision_inventory/scan_sessions"), scanId);
        File images = new File(scanDirectory, "images");
        File depth = new File(scanDirectory, "depth");
        // mkdirs returns false when the folder already exists, so isDirectory separates that case
        // from a real failure. Any failure returns before recording is set.
        if ((!images.mkdirs() && !images.isDirectory()) || (!depth.mkdirs() && !depth.isDirectory())) {
            showStatus("Gagal membuat folder scan privat");
            return;
        }
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("schema", 2);
            metadata.put("scan_id", scanId);
            metadata.put("started_at_ms", System.currentTimeMillis());
            metadata.put("target_label", targetLabel);
            metadata.put("capture_type", "arcore_raw_depth_rgbd");
            metadata.put("metric_depth_included", true);
            metadata.put("depth_confidence_included", true);
            metadata.put("camera_pose_included", true);
            metadata.put("camera_intrinsics_included", true);
            // Left, top, right, bottom as fractions of the view. This matches the 20% to 80% box
            // ReticleView draws.
            metadata.put("focus_roi_normalized", new JSONArray(new double[] {0.2, 0.2, 0.8, 0.8}));
            writeText(new File(scanDirectory, "session.json"), metadata.toString(2));
        } catch (Exception e) {
            showStatus("Metadata depth gagal: " + e.getMessage());
            return;
        }
        // Counters and the folder are reset before recording becomes true, so the GL thread, which
        // reads the volatile flag, sees the new state when it starts capturing.
        viewIndex = 0;
        coverageSectors.clear();
        reticleView.clearCoverage();
        lastCaptureAt = 0L;
        recording = true;
        recordButton.setText("Stop Depth");
        showStatus("REKAM DEPTH: pusatkan objek dalam kotak, bergerak perlahan");
    }

    private void stopRecording() {
        // The guard makes repeat calls harmless, since Finish and onDestroy can both call it.
        if (!recording) return;
        recording = false;
        recordButton.setText("Mulai Depth");
        showStatus("Depth tersimpan: " + viewIndex + " sudut. Tekan Selesai untuk kembali.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission ARCore is not started here. onRequestPermissionsResult starts it
        // once access is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asked once: after a refusal each resume keeps the message instead of asking again.
            if (!cameraRefused) requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        resumeArCore();
    }

    private void resumeArCore() {
        try {
            // The session is created once and reused on every resume; onDestroy closes it.
            if (session == null) {
                ArCoreApk.InstallStatus status = ArCoreApk.getInstance().requestInstall(this, !installRequested);
                // Returning leaves session null, so the next onResume after installation tries
                // again.
                if (status == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                    installRequested = true;
                    showStatus("Pasang/perbarui Google Play Services for AR, lalu kembali");
                    return;
                }
                session = new Session(this);
                Config config = new Config(session);
                // Without raw depth, the session still resumes with its default config to show the
                // preview, but the record button is disabled.
                depthSupported = session.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY);
                if (!depthSupported) {
                    showStatus("Perangkat/konfigurasi ini tidak menyediakan ARCore Raw Depth");
                    recordButton.setEnabled(false);
                } else {
                    config.setDepthMode(Config.DepthMode.RAW_DEPTH_ONLY);
                    // With LATEST_CAMERA_IMAGE, update() returns without blocking for a new camera
                    // frame.
                    config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                    session.configure(config);
                }
            }
            session.resume();
            surfaceView.onResume();
        } catch (UnavailableException | CameraNotAvailableException | RuntimeException e) {
            showStatus("ARCore Depth gagal: " + e.getClass().getSimpleName() + " - " + concise(e));
            recordButton.setEnabled(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION) return;
        // Granting goes straight to resumeArCore, because onResume returned early before asking.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) resumeArCore();
        else {
            cameraRefused = true;
            showStatus("Izin kamera diperlukan untuk depth scan");
            recordButton.setEnabled(false);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // The texture must be created on the GL thread. If no session exists yet, onDrawFrame
        // binds the texture on each frame.
        textureId = background.createOnGlThread();
        if (session != null) session.setCameraTextureName(textureId);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        Session active = session;
        // Until both the session and texture exist, the frame stays cleared to black.
        if (active == null || textureId == 0) return;
        try {
            active.setCameraTextureName(textureId);
            // Viewport sizes are 0 before onSurfaceChanged, so Math.max passes at least 1 to
            // setDisplayGeometry.
            active.setDisplayGeometry(displayRotation(), Math.max(1, viewportWidth), Math.max(1, viewportHeight));
            Frame frame = active.update();
            background.draw(frame);
            Camera camera = frame.getCamera();
            // The background is still drawn while tracking is lost; only the capture is skipped.
            if (camera.getTrackingState() != TrackingState.TRACKING) {
                showStatusThrottled("Gerakkan ponsel perlahan sampai tracking aktif");
                return;
            }
            if (recording && SystemClock.elapsedRealtime() - lastCaptureAt >= CAPTURE_INTERVAL_MS) {
                captureFrame(frame, camera);
            }
        } catch (CameraNotAvailableException e) {
            showStatus("Kamera ARCore tidak tersedia: " + concise(e));
        } catch (RuntimeException e) {
            showStatus("Depth frame gagal: " + concise(e));
        }
    }

    private void captureFrame(Frame frame, Camera camera) {
        // Try-with-resources closes both images. If either is not ready, NotYetAvailableException
        // skips the capture and leaves lastCaptureAt alone, so the next frame retries.
        try (Image depth = frame.acquireRawDepthImage16Bits();
             Image confidence = frame.acquireRawDepthConfidenceImage()) {
            // The timestamp moves only after both depth images were acquired.
            lastCaptureAt = SystemClock.elapsedRealtime();
            int index = ++viewIndex;
            // Pixels are copied out here because both images are closed when this block ends,
            // before the writer task runs.
            byte[] depthBytes = packPlane(depth, 2);
            byte[] confidenceBytes = packPlane(confidence, 1);
            int width = depth.getWidth();
            int height = depth.getHeight();
            CameraIntrinsics imageInfo = camera.getImageIntrinsics();
            CameraIntrinsics textureInfo = camera.getTextureIntrinsics();
            Pose pose = camera.getPose();
            float[] fxy = imageInfo.getFocalLength();
            float[] centers = imageInfo.getPrincipalPoint();
            int[] dimensions = imageInfo.getImageDimensions();
            float[] translation = pose.getTranslation();
            float[] rotation = pose.getRotationQuaternion();
            float[] textureFxy = textureInfo.getFocalLength();
            float[] textureCenters = textureInfo.getPrincipalPoint();
            int[] textureDimensions = textureInfo.getImageDimensions();
            // Local copies bound into the lambda keep a queued write on this scan's folder even if
            // a new recording replaces scanDirectory.
            File directory = scanDirectory;

            int sector = yawSector(rotation);
            // add returns true only the first time a sector is seen in this recording, so the
            // overlay update and cue happen once per sector.
            if (coverageSectors.add(sector)) {
                reticleView.setCovered(sector);
                signalCoverage();
            }
            // The RGB frame is optional; the capture is kept even when it is not ready yet.
            Bitmap rgb = null;
            // A separate try means a missing camera image drops only the JPEG, not the depth
            // capture.
            try (Image cameraImage = frame.acquireCameraImage()) {
                rgb = yuvToBitmap(cameraImage);
            } catch (NotYetAvailableException ignored) {}
            // The lambda needs an effectively final variable, and rgb is reassigned above.
            Bitmap rgbCopy = rgb;
            writer.execute(() -> writeCapture(directory, index, width, height, depthBytes, confidenceBytes,
                    fxy, centers, dimensions, textureFxy, textureCenters, textureDimensions,
                    translation, rotation, rgbCopy));
            showStatusThrottled("REKAM DEPTH: " + viewIndex + " frame | cakupan " + coverageSectors.size()
                    + "/12 | " + movementGuidance());
        } catch (NotYetAvailableException e) {
            showStatusThrottled("Depth belum stabil - terus bergerak perlahan");
        } catch (RuntimeException e) {
            showStatusThrottled("Depth dilewati: " + concise(e));
        }
    }

    /**
     * Runs on the writer thread. Both raw files are written before the JSON row, so a failure in
     * between leaves files with no views.jsonl entry.
     */
    private void writeCapture(File directory, int index, int width, int height, byte[] depthBytes,
                              byte[] confidenceBytes, float[] fxy, float[] centers, int[] dimensions,
                              float[] textureFxy, float[] textureCenters, int[] textureDimensions,
                              float[] translation, float[] rotation, Bitmap rgb) {
        // Four-digit zero padding: index 7 gives view-0007, view-0007-depth16.raw and
        // view-0007-confidence8.raw.
        String name = String.format(Locale.US, "view-%04d", index);
        try {
            File depthFile = new File(directory, "depth/" + name + "-depth16.raw");
            File confidenceFile = new File(directory, "depth/" + name + "-confidence8.raw");
            writeBytes(depthFile, depthBytes);
            writeBytes(confidenceFile, confidenceBytes);
            String rgbRelative = null;
            if (rgb != null) {
                File rgbFile = new File(directory, "images/" + name + ".jpg");
                try (FileOutputStream output = new FileOutputStream(rgbFile)) {
                    rgb.compress(Bitmap.CompressFormat.JPEG, 90, output);
                }
                rgbRelative = "images/" + name + ".jpg";
            }
            JSONObject row = new JSONObject();
            row.put("schema", 2);
            row.put("view_index", index);
            row.put("captured_at_ms", System.currentTimeMillis());
            row.put("depth_file", "depth/" + depthFile.getName());
            row.put("confidence_file", "depth/" + confidenceFile.getName());
            // JSONObject.NULL keeps the rgb_file key present, with a JSON null when no camera
            // image was available.
            row.put("rgb_file", rgbRelative == null ? JSONObject.NULL : rgbRelative);
            row.put("depth_width", width);
            row.put("depth_height", height);
            row.put("depth_unit", "millimeter_uint16_little_endian");
            row.put("confidence_unit", "uint8_0_to_255");
            row.put("focus_roi_normalized", new JSONArray(new double[] {0.2, 0.2, 0.8, 0.8}));

            // Intrinsics of the CPU camera image, kept apart from the GPU texture intrinsics
            // below; the two can have different dimensions.
            JSONObject intrinsics = new JSONObject();
            intrinsics.put("fx", fxy[0]);
            intrinsics.put("fy", fxy[1]);
            intrinsics.put("cx", centers[0]);
            intrinsics.put("cy", centers[1]);
            intrinsics.put("image_width", dimensions[0]);
            intrinsics.put("image_height", dimensions[1]);
            row.put("image_intrinsics", intrinsics);
            JSONObject textureIntrinsicsObject = new JSONObject();
            textureIntrinsicsObject.put("fx", textureFxy[0]);
            textureIntrinsicsObject.put("fy", textureFxy[1]);
            textureIntrinsicsObject.put("cx", textureCenters[0]);
            textureIntrinsicsObject.put("cy", textureCenters[1]);
            textureIntrinsicsObject.put("image_width", textureDimensions[0]);
            textureIntrinsicsObject.put("image_height", textureDimensions[1]);
            row.put("texture_intrinsics", textureIntrinsicsObject);
            JSONObject pose = new JSONObject();
            // Float values are widened to double for the JSONArray constructor.
            pose.put("translation_xyz_m", new JSONArray(new double[] {translation[0], translation[1], translation[2]}));
            pose.put("quaternion_xyzw", new JSONArray(new double[] {rotation[0], rotation[1], rotation[2], rotation[3]}));
            row.put("camera_pose_world_from_camera", pose);
            append(new File(directory, "views.jsonl"), row);
        } catch (Exception e) {
            showStatus("Gagal menyimpan depth: " + concise(e));
        } finally {
            // The bitmap belongs to this task alone, so it is recycled here whether or not writing
            // succeeded.
            if (rgb != null) rgb.recycle();
        }
    }

    /**
     * Copies the first plane into a tightly packed array, honouring row and pixel strides. For
     * example, with rowStride 336 and 2 bytes per pixel, row 1 column 3 reads from offset 342 and
     * writes at (width + 3) * 2. Absolute get leaves the buffer position unchanged.
     */
    private static byte[] packPlane(Image image, int bytesPerPixel) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] output = new byte[image.getWidth() * image.getHeight() * bytesPerPixel];
        int cursor = 0;
        for (int row = 0; row < image.getHeight(); row++) {
            for (int col = 0; col < image.getWidth(); col++) {
                int source = row * rowStride + col * pixelStride;
                for (int channel = 0; channel < bytesPerPixel; channel++) {
                    output[cursor++] = buffer.get(source + channel);
                }
            }
        }
        return output;
    }

    // BT.601 limited-range YUV_420_888 to ARGB conversion.
    private static Bitmap yuvToBitmap(Image image) {
        // Chroma is subsampled 2x2, so the U and V planes are indexed by row / 2 and col / 2. Each
        // plane uses its own strides. Coefficients are scaled by 256, rounded with +128 and
        // shifted right by 8. For example, Y 235 with U = V = 128 gives c 219 and (298 * 219 +
        // 128) >> 8 = 255, which is white.
        int width = image.getWidth(), height = image.getHeight();
        int[] argb = new int[width * height];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(), v = planes[2].getBuffer();
        for (int row = 0; row < height; row++) {
            int yRow = row * planes[0].getRowStride();
            int uRow = (row / 2) * planes[1].getRowStride();
            int vRow = (row / 2) * planes[2].getRowStride();
            for (int col = 0; col < width; col++) {
                int yy = y.get(yRow + col * planes[0].getPixelStride()) & 0xff;
                int uu = u.get(uRow + (col / 2) * planes[1].getPixelStride()) & 0xff;
                int vv = v.get(vRow + (col / 2) * planes[2].getPixelStride()) & 0xff;
                // Luma below 16 is clamped to 0; chroma is centred on 128.
                int c = Math.max(0, yy - 16), d = uu - 128, e = vv - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                argb[row * width + col] = Color.rgb(r, g, b);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }

    // Maps the camera yaw from an xyzw quaternion to one of twelve 30-degree sectors.
    private static int yawSector(float[] q) {
        // Computes the rotation angle about the Y axis from the xyzw quaternion. atan2 gives -180
        // to 180 degrees, which is shifted to 0 to 360.
        double numerator = 2.0 * (q[3] * q[1] + q[0] * q[2]);
        double denominator = 1.0 - 2.0 * (q[0] * q[0] + q[1] * q[1]);
        double degrees = Math.toDegrees(Math.atan2(numerator, denominator));
        if (degrees < 0) degrees += 360.0;
        // Example: -45 degrees becomes 315, and 315 / 30 = 10.5 gives sector 10. Math.min keeps a
        // value that rounds to exactly 360 in sector 11.
        return Math.min(11, (int) (degrees / 30.0));
    }

    /**
     * The hint depends only on how many sectors are covered, not which ones. The thresholds are 3,
     * 6, 9 and 12.
     */
    private String movementGuidance() {
        int covered = coverageSectors.size();
        if (covered < 3) return "geser perlahan ke kanan";
        if (covered < 6) return "lanjut ke sisi belakang";
        if (covered < 9) return "ambil sisi kiri";
        if (covered < 12) return "lengkapi sudut yang masih abu-abu";
        return "cakupan penuh; ambil sedikit sudut atas/bawah";
    }

    private void signalCoverage() {
        // A 90 ms beep plus a 55 ms vibration, skipped on devices without a vibrator.
        if (toneGenerator != null) toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 90);
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(55L, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    @SuppressWarnings("deprecation")
    private int displayRotation() {
        // The four known rotations pass through, and any other value falls back to ROTATION_0.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90) return Surface.ROTATION_90;
        if (rotation == Surface.ROTATION_180) return Surface.ROTATION_180;
        if (rotation == Surface.ROTATION_270) return Surface.ROTATION_270;
        return Surface.ROTATION_0;
    }

    private void showStatusThrottled(String message) {
        long now = SystemClock.elapsedRealtime();
        // Allows at most one throttled message per 500 ms. Plain showStatus calls bypass this and
        // do not reset lastStatusAt.
        if (now - lastStatusAt < 500L) return;
        lastStatusAt = now;
        showStatus(message);
    }

    private void showStatus(final String message) {
        // destroyed is checked again inside the runnable, because the activity can be destroyed
        // between posting and running.
        if (destroyed) return;
        runOnUiThread(() -> {
            if (!destroyed) statusView.setText(message);
        });
    }

    @Override
    protected void onPause() {
        // The GL surface is paused before the session, so onDrawFrame does not call update on a
        // paused session.
        if (surfaceView != null) surfaceView.onPause();
        if (session != null) session.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // The session is closed before waiting on the writer. Queued tasks only touch copied
        // arrays and the bitmap.
        stopRecording();
        if (session != null) {
            session.close();
            session = null;
        }
        // shutdown lets already queued writes run and then waits for them at most 2 seconds.
        writer.shutdown();
        try {
            writer.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared.
            Thread.currentThread().interrupt();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }

    private static void append(File file, JSONObject object) throws IOException {
        // Append mode adds one JSON object per line, forming views.jsonl.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(object.toString()); writer.write('\n');
        }
    }
    private static void writeText(File file, String text) throws IOException {
        writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }
    private static void writeBytes(File file, byte[] bytes) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
    }
    private void applySafeInsets(View root) {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Padding the root moves every child inside the system bars, including the full-screen
            // GL surface.
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
    }
    private static String concise(Throwable throwable) {
        // Uses the exception message, or the class simple name when the message is null.
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }
    /**
     * Converts dp to pixels by density. For example, density 2.75 makes dp(54) = 148.5, which
     * rounds to 149.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Draws the focus box from 20% to 80% of the view, plus twelve dots on a circle whose radius
     * is 38% of the shorter side. Each dot is teal once its yaw sector is covered and grey before
     * that.
     */
    private static final class ReticleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean[] covered = new boolean[12];

        ReticleView(Activity activity) {
            super(activity);
            paint.setColor(Color.rgb(72, 229, 194));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
            sectorPaint.setStyle(Paint.Style.FILL);
        }

        void setCovered(int sector) {
            // The index is clamped to 0 to 11, so an out-of-range sector cannot overflow the
            // array.
            covered[Math.max(0, Math.min(11, sector))] = true;
            // postInvalidate is used because setCovered is called from the GL thread.
            postInvalidate();
        }

        void clearCoverage() {
            Arrays.fill(covered, false);
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(), height = getHeight();
            RectF box = new RectF(width * .2f, height * .2f, width * .8f, height * .8f);
            canvas.drawRoundRect(box, 24f, 24f, paint);
            float cx = width / 2f, cy = height / 2f;
            float radius = Math.min(width, height) * .38f;
            for (int i = 0; i < covered.length; i++) {
                // Dot 0 sits at -90 degrees, the top of the circle. Canvas y grows downward, so
                // the dots advance clockwise 30 degrees apart, and dot 3 is at the right.
                double angle = Math.toRadians(-90d + i * 30d);
                sectorPaint.setColor(covered[i] ? Color.rgb(72, 229, 194) : Color.argb(175, 120, 130, 145));
                canvas.drawCircle((float) Math.cos(angle) * radius + cx, (float) Math.sin(angle) * radius + cy, 7f, sectorPaint);
            }
        }
    }
}
