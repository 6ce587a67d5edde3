/*
 * Runs a live object detector over the back camera. Each accepted preview frame is converted from
 * NV21 to an upright bitmap on a single worker thread and passed to ML Kit, and the resulting
 * boxes go back to the UI thread for drawing and status text. An atomic flag keeps at most one
 * frame in analysis, so frames arriving meanwhile are dropped rather than queued. On the worker,
 * tracked objects are sorted into left, middle and right thirds of the frame, and each move into a
 * new third, plus every activity event, is written to the event store. Tapping a drawn box asks
 * for a verdict that is appended through ObjectKnowledgeStore, and the last tapped or best-scoring
 * label is handed to the depth scan screen.
 */
package com.solmeno.questvision;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Detection engine: legacy camera preview frames (NV21) are turned into bitmaps and analysed by the
 * object detector on a worker thread; boxes with captions are drawn over the analysed frame. Zone
 * entries and activity events go to VisionEventStore; a tapped box can be marked Benar, Salah or
 * Ubah. Safe mode analyses every third frame and a single object.
 */
public final class MlKitEngineActivity extends Activity {
    /**
     * Request code matched in onRequestPermissionsResult, so only this permission request restarts
     * the camera.
     */
    private static final int CAMERA_REQUEST = 41;

    /**
     * Read once from the launching intent; it limits the detector to a single object and thins
     * analysed frames to one in three.
     */
    private boolean safeMode;
    private TextView statusView;
    private TextView personCountView;
    private Button cameraButton;
    private FrameView frameView;
    /** Package-private so tests can feed preview frames through it. */
    Camera camera;
    private SurfaceTexture previewTexture;
    /**
     * Size of the raw, unrotated preview frames; nv21ToBitmap needs it to find the chroma plane
     * inside each byte array.
     */
    private int previewWidth;
    private int previewHeight;
    /** Clockwise turn that makes a preview frame upright on the display. */
    private int frameRotation;
    /**
     * Counts every preview callback, analysed or not, so the safe-mode one-in-three filter has a
     * stable sequence to test.
     */
    private int cameraFrames;
    /**
     * Counts only frames that reached showFrame while the camera was running, and is shown as the
     * frame number in the status.
     */
    private int analysedFrames;
    private ObjectDetector detector;
    private ExecutorService worker;
    /**
     * True from the moment a frame is handed to the worker until analyse finishes, whether it
     * succeeded or failed.
     */
    private final AtomicBoolean analysing = new AtomicBoolean();
    /**
     * Items of the frame currently on screen; startDepthScan picks the best-scoring one when
     * nothing has been tapped yet.
     */
    private List<DetectionItem> shownItems = Collections.emptyList();
    /**
     * Set by a tap, and by Ubah to the edited text, so a later Scan 3D targets the label the user
     * chose.
     */
    private String lastTappedLabel;

    // Used on the worker thread only.
    private VisionEventStore eventStore;
    private final VisionActivityAnalyzer analyzer = new VisionActivityAnalyzer();
    /**
     * Maps a tracking id to the third it was last seen in; an entry is recorded only when this
     * value changes.
     */
    private final Map<Integer, String> trackZones = new HashMap<>();
    /**
     * Running total of zone entries by person objects; it is copied with lastPersonEvent into the
     * posted result so the UI thread never reads these fields.
     */
    private int personEvents;
    private String lastPersonEvent;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VisionDiagnostics.installGlobalHandler(this);
        safeMode = getIntent().getBooleanExtra("safe_mode", false);
        buildUi();
        VisionDiagnostics.markEngineUiReady(this);
    }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        root.setBackgroundColor(Color.rgb(3, 7, 11));
        root.addView(text(getString(R.string.app_title_flavor), 24, Color.rgb(72, 229, 194), true),
                matchWrap());
        // The mode prefix starts every status text, so the safe mode stays visible across status
        // updates.
        statusView = text(modePrefix() + getString(R.string.status_preparing), 15, Color.WHITE, false);
        LinearLayout.LayoutParams statusParams = matchWrap(); statusParams.setMargins(0, dp(8), 0, dp(4));
        root.addView(statusView, statusParams);
        personCountView = text(getString(R.string.person_event_count, 0), 14,
                Color.rgb(180, 194, 212), false);
        root.addView(personCountView, matchWrap());

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER);
        cameraButton = new Button(this); cameraButton.setAllCaps(false);
        cameraButton.setText("Mulai Kamera");
        cameraButton.setContentDescription("Mulai atau hentikan kamera dan deteksi");
        // The same button starts the camera or stops it, chosen by whether camera is currently
        // open.
        cameraButton.setOnClickListener(v -> {
            if (camera == null) startCamera();
            else { releaseCamera(); statusView.setText(modePrefix() + "Kamera berhenti."); }
        });
        actions.addView(cameraButton, new LinearLayout.LayoutParams(0, dp(52), 1f));
        Button scanButton = new Button(this); scanButton.setAllCaps(false);
        scanButton.setText("Scan 3D");
        scanButton.setContentDescription("Scan 3D objek dengan depth ARCore");
        scanButton.setOnClickListener(v -> startDepthScan());
        LinearLayout.LayoutParams scanParams = new LinearLayout.LayoutParams(0, dp(52), 1f);
        scanParams.setMargins(dp(10), 0, 0, 0);
        actions.addView(scanButton, scanParams);
        LinearLayout.LayoutParams actionsParams = matchWrap(); actionsParams.setMargins(0, dp(10), 0, dp(10));
        root.addView(actions, actionsParams);

        frameView = new FrameView(this);
        // Zero height with weight 1 makes the frame view take all vertical space left by the other
        // rows.
        root.addView(frameView, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(text("Tekan kotak untuk menandai Benar, Salah, atau Ubah.", 13,
                Color.rgb(180, 194, 212), false), matchWrap());
        setContentView(root);
    }

    /**
     * Creates the detector, the event store and the worker once, then opens the camera and starts
     * the preview feeding onPreviewFrame. Without the CAMERA permission it only asks for it and
     * returns; the grant callback calls this method again.
     */
    private void startCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            statusView.setText("Kamera butuh izin CAMERA. Izinkan akses kamera untuk memulai deteksi.");
            requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST);
            return;
        }
        try {
            // The worker is assigned last, so if the detector or store cannot be built it stays
            // null and the next start retries the whole setup.
            if (worker == null) {
                ObjectDetectorOptions.Builder options = new ObjectDetectorOptions.Builder()
                        .setDetectorMode(ObjectDetectorOptions.STREAM_MODE).enableClassification();
                // Safe mode leaves multiple-object detection off, so the detector reports one
                // object per frame.
                if (!safeMode) options.enableMultipleObjects();
                detector = ObjectDetection.getClient(options.build());
                eventStore = new VisionEventStore(this);
                worker = Executors.newSingleThreadExecutor();
            }
        } catch (RuntimeException e) {
            failure("engine/detector", e);
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) throw new IllegalStateException("Kamera belakang tidak ada");
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Stops at the first back-facing camera; its orientation is used for the rotation
            // below.
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
            }
            // Display rotation constants run 0 to 3 for 0 to 270 degrees. For example, sensor
            // orientation 90 on an unrotated display gives 90, and the same sensor with the
            // display at 90 gives (90 - 90 + 360) % 360 = 0.
            frameRotation = (info.orientation
                    - 90 * getWindowManager().getDefaultDisplay().getRotation() + 360) % 360;
            // The preview needs a target to run; this texture is never drawn, since the screen
            // shows the analysed bitmaps instead.
            previewTexture = new SurfaceTexture(10);
            camera.setPreviewTexture(previewTexture);
            camera.setPreviewCallback(this::onPreviewFrame);
            camera.startPreview();
            cameraButton.setText("Stop");
            statusView.setText(modePrefix() + "Kamera aktif. Arahkan ke objek.");
            statusView.setTextColor(Color.WHITE);
        } catch (IOException | RuntimeException e) {
            // Releasing here frees a camera that was opened before a later step threw, and resets
            // the button text.
            releaseCamera();
            failure("engine/camera", e);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] results) {
        if (requestCode == CAMERA_REQUEST && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
    }

    /**
     * Entry point for each preview frame. In safe mode only frames 1, 4, 7 and so on pass the
     * modulo test.
     */
    private void onPreviewFrame(byte[] data, Camera source) {
        cameraFrames++;
        if (safeMode && cameraFrames % 3 != 1) return;
        // A frame that arrives while the previous one is analysed is dropped.
        if (!analysing.compareAndSet(false, true)) return;
        // The size and rotation are copied into locals so the worker uses the values that belong
        // to this frame.
        int width = previewWidth, height = previewHeight, rotation = frameRotation;
        worker.execute(() -> analyse(data, width, height, rotation));
    }

    /** Worker thread: detection, zone entries and activity events for one frame. */
    private void analyse(byte[] nv21, int width, int height, int rotation) {
        Runnable result;
        try {
            Bitmap frame = nv21ToBitmap(nv21, width, height, rotation);
            // After a 90 or 270 degree turn the bitmap's width and height are swapped, so the zone
            // split and event coordinates use the upright size.
            width = frame.getWidth();
            height = frame.getHeight();
            List<DetectionItem> items = new ArrayList<>();
            // Tasks.await blocks the worker until detection finishes. Rotation 0 is passed because
            // the bitmap is already upright, so the boxes come back in bitmap pixels.
            for (DetectedObject object : Tasks.await(detector.process(
                    com.google.mlkit.vision.common.InputImage.fromBitmap(frame, 0)))) {
                items.add(toItem(object));
            }
            Set<Integer> present = new HashSet<>();
            for (DetectionItem item : items) {
                // Objects without a tracking id, stored as -1 by toItem, take no part in zone
                // tracking.
                if (item.trackId < 0) continue;
                present.add(item.trackId);
                // For example, at width 480 each third is 160 px: a box centred at x 100 is kiri,
                // at 200 tengah, and at 400 kanan.
                float third = width / 3f;
                String zone = item.box.centerX() < third ? "kiri"
                        : item.box.centerX() < 2 * third ? "tengah" : "kanan";
                // put returns the previous zone. Only a new track or a change of third gets past
                // this test, so an object staying in one third is recorded once.
                if (zone.equals(trackZones.put(item.trackId, zone))) continue;
                eventStore.recordZoneEntry(item, zone, width, height);
                if ("person".equals(item.rawLabel)) {
                    personEvents++;
                    lastPersonEvent = item.displayLabel + " masuk zona " + zone + " ("
                            + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + ")";
                }
            }
            // Tracks missing from this frame are forgotten, so an object that reappears counts as
            // a fresh entry.
            trackZones.keySet().retainAll(present);
            for (VisionActivityAnalyzer.Event event
                    : analyzer.update(items, width, System.currentTimeMillis())) {
                eventStore.recordActivity(event, width, height);
            }
            int count = personEvents;
            String last = lastPersonEvent;
            result = () -> showFrame(frame, items, count, last);
        } catch (Exception e) {
            // Tasks.await wraps detector failures in ExecutionException, so the underlying cause
            // is reported when there is one.
            Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            result = () -> failure("engine/detector", cause);
        } finally {
            analysing.set(false);
        }
        // Posted after the frame lock is free, so the next frame is taken once the user sees this one.
        runOnUiThread(result);
    }

    /**
     * Runs on the UI thread. A result that arrives after the camera was stopped is discarded, so a
     * stale frame does not overwrite the stopped status.
     */
    private void showFrame(Bitmap frame, List<DetectionItem> items, int personCount, String last) {
        if (camera == null) return;
        analysedFrames++;
        shownItems = items;
        frameView.show(frame, items);
        StringBuilder captions = new StringBuilder();
        for (DetectionItem item : items) {
            captions.append(captions.length() == 0 ? "" : ", ").append(caption(item));
        }
        statusView.setText(modePrefix() + "Kamera aktif. Frame " + analysedFrames + ": "
                + (items.isEmpty() ? "tidak ada objek" : captions));
        statusView.setTextColor(Color.WHITE);
        personCountView.setText(personCount == 0 ? getString(R.string.person_event_count, 0)
                : getString(R.string.person_event_count_last, personCount, last));
    }

    /**
     * Uses the first label when ML Kit classified the object, otherwise "object" with score 0.
     * Distance is left NaN, which ObjectKnowledgeStore writes as JSON null.
     */
    private static DetectionItem toItem(DetectedObject object) {
        String label = object.getLabels().isEmpty() ? "object" : object.getLabels().get(0).getText();
        float score = object.getLabels().isEmpty() ? 0f : object.getLabels().get(0).getConfidence();
        String display = "person".equals(label) ? "Orang" : "object".equals(label) ? "Objek" : label;
        Integer trackId = object.getTrackingId();
        return new DetectionItem(trackId == null ? -1 : trackId, label, display, score, Float.NaN,
                new RectF(object.getBoundingBox()));
    }

    /**
     * BT.601 NV21 (full Y plane, then interleaved V/U at half resolution) to ARGB, turned clockwise
     * by rotation (0, 90, 180 or 270 degrees).
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height, int rotation) {
        // Filled in output order: for a 90 or 270 degree turn the bitmap is height wide and width
        // tall.
        int[] argb = new int[width * height];
        boolean sideways = rotation % 180 != 0;
        for (int y = 0; y < height; y++) {
            // Chroma rows start after the width*height luma bytes, and each row of V/U pairs
            // serves two luma rows, hence y >> 1.
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // Integer form of BT.601 with 10 fractional bits, 1192/1024 being about 1.164. For
                // example, Y = 235 gives 219 * 1192 >> 10 = 254, and Y = 16 with neutral chroma
                // gives black.
                int luma = 1192 * Math.max(0, (nv21[y * width + x] & 0xff) - 16);
                // x & ~1 rounds down to the even column, so two neighbouring pixels share one V
                // byte followed by its U byte.
                int v = (nv21[uvRow + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp((luma + 1634 * v) >> 10);
                int g = clamp((luma - 833 * v - 400 * u) >> 10);
                int b = clamp((luma + 2066 * u) >> 10);
                // For example, with width 4, height 2 and rotation 90, source pixel (0,0) goes to
                // index 0*2 + 2 - 1 - 0 = 1, the top-right of the 2-wide output, as a clockwise
                // turn requires.
                int target = rotation == 90 ? x * height + height - 1 - y
                        : rotation == 180 ? (height - 1 - y) * width + width - 1 - x
                        : rotation == 270 ? (width - 1 - x) * height + y : y * width + x;
                argb[target] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, sideways ? height : width, sideways ? width : height,
                Bitmap.Config.ARGB_8888);
    }

    /**
     * Keeps the shifted colour sums within one byte, because the fixed-point results can fall
     * below 0 or rise above 255.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Benar stores the detector's own label, Salah stores an empty label, and Ubah opens a second
     * dialog for a corrected one.
     */
    private void askVerdict(DetectionItem item) {
        lastTappedLabel = item.rawLabel;
        new AlertDialog.Builder(this)
                .setTitle("Deteksi: " + caption(item))
                .setMessage("Apakah label ini benar?")
                .setPositiveButton("Benar", (dialog, which) -> observe(item, "benar", item.rawLabel))
                .setNegativeButton("Salah", (dialog, which) -> observe(item, "salah", ""))
                .setNeutralButton("Ubah", (dialog, which) -> askLabel(item))
                .show();
    }

    private void askLabel(DetectionItem item) {
        EditText field = new EditText(this);
        field.setHint("Label yang benar");
        field.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle("Ubah label")
                .setView(field)
                .setPositiveButton("Simpan", (dialog, which) -> {
                    // The trimmed text is stored even when empty; Batal leaves lastTappedLabel
                    // unchanged.
                    lastTappedLabel = field.getText().toString().trim();
                    observe(item, "ubah", lastTappedLabel);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Opens a store for each verdict and appends one JSON line. An IOException is shown in the
     * status instead of being thrown from the dialog callback.
     */
    private void observe(DetectionItem item, String verdict, String label) {
        try {
            new ObjectKnowledgeStore(this, false).recordObservation(item, verdict, label);
            statusView.setText(modePrefix() + "Observasi disimpan: " + verdict
                    + (label.isEmpty() ? "" : " (" + label + ")"));
        } catch (IOException e) {
            statusView.setText("Observasi gagal disimpan: " + concise(e));
        }
    }

    /**
     * Prefers the label of the last tapped box and falls back to the highest score on screen. With
     * neither, the intent carries a null target label.
     */
    private void startDepthScan() {
        String label = lastTappedLabel;
        if (label == null) {
            DetectionItem best = null;
            for (DetectionItem item : shownItems) if (best == null || item.score > best.score) best = item;
            if (best != null) label = best.rawLabel;
        }
        try {
            startActivity(new Intent(this, DepthScanActivity.class).putExtra("target_label", label));
        } catch (RuntimeException e) {
            statusView.setText("Scan 3D gagal dibuka: " + concise(e));
        }
    }

    /**
     * Logs the failure through VisionDiagnostics, then picks the status wording from the stage
     * suffix, so any stage ending in "camera" is shown as a camera failure.
     */
    private void failure(String stage, Throwable error) {
        VisionDiagnostics.persistFailure(this, stage, error);
        statusView.setText(modePrefix() + (stage.endsWith("camera") ? "Kamera gagal: " : "Deteksi gagal: ")
                + concise(error));
        statusView.setTextColor(Color.rgb(255, 160, 120));
    }

    /**
     * Clearing the preview callback first stops further frames before the camera is freed. The
     * method can be called repeatedly, because each resource is nulled after release.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (previewTexture != null) { previewTexture.release(); previewTexture = null; }
        cameraButton.setText("Mulai Kamera");
    }

    @Override protected void onPause() {
        // The stopped message is shown only if the camera was actually running.
        if (camera != null) statusView.setText(modePrefix() + "Kamera berhenti.");
        releaseCamera();
        super.onPause();
    }

    @Override protected void onDestroy() {
        releaseCamera();
        if (worker != null) {
            // Closed after any frame still being analysed.
            ObjectDetector closing = detector;
            worker.execute(closing::close);
            // shutdown still runs already queued tasks, including the close, but accepts no new
            // ones.
            worker.shutdown();
        }
        super.onDestroy();
    }

    private String modePrefix() {
        return safeMode ? "Mode aman (deteksi ringan). " : "";
    }

    /**
     * For example, score 0.873 becomes "Orang 87%" for a person label.
     */
    private static String caption(DetectionItem item) {
        return item.displayLabel + " " + Math.round(item.score * 100) + "%";
    }

    /** The analysed frame scaled to fit, with its boxes and captions; a tap on a box asks a verdict. */
    private final class FrameView extends View {
        private final Paint boxPaint = new Paint();
        private final Paint textPaint = new Paint();
        private Bitmap frame;
        private List<DetectionItem> items = Collections.emptyList();

        /**
         * The box and caption paints share one colour; the 28 px text size is also the minimum
         * caption baseline in onDraw.
         */
        FrameView(Context context) {
            super(context);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(4f);
            boxPaint.setColor(Color.rgb(72, 229, 194));
            textPaint.setColor(Color.rgb(72, 229, 194));
            textPaint.setTextSize(28f);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            setContentDescription("Frame kamera dengan kotak deteksi");
        }

        void show(Bitmap frame, List<DetectionItem> items) {
            this.frame = frame;
            this.items = items;
            invalidate();
        }

        /**
         * One uniform factor fits the whole frame into the view from its top-left corner. For
         * example, a 1080x1200 view and a 480x640 frame give min(2.25, 1.875) = 1.875.
         */
        private float scale() {
            return Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
        }

        @Override protected void onDraw(Canvas canvas) {
            // Nothing is drawn until the first analysed frame arrives.
            if (frame == null) return;
            canvas.save();
            // Boxes are in bitmap pixels, so scaling the canvas once keeps them aligned with the
            // drawn frame.
            canvas.scale(scale(), scale());
            canvas.drawBitmap(frame, 0f, 0f, null);
            for (DetectionItem item : items) {
                canvas.drawRect(item.box, boxPaint);
                String caption = caption(item);
                // Kept inside the frame at its right and top edges.
                canvas.drawText(caption, Math.max(0f, Math.min(item.box.left,
                        frame.getWidth() - textPaint.measureText(caption))),
                        Math.max(28f, item.box.top - 6f), textPaint);
            }
            canvas.restore();
        }

        /**
         * Touch coordinates are divided by the drawing scale to bring them back to bitmap pixels.
         * The first box containing the point, in list order, gets the dialog.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && frame != null) {
                float x = event.getX() / scale(), y = event.getY() / scale();
                for (DetectionItem item : items) {
                    if (item.box.contains(x, y)) { askVerdict(item); break; }
                }
            }
            // Returning true also consumes ACTION_DOWN, which the view needs in order to receive
            // the later ACTION_UP.
            return true;
        }
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Falls back to the exception's class name when its message is null or blank, so the status
     * never ends with an empty reason.
     */
    private static String concise(Throwable error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName() : message;
    }

    private LinearLayout.LayoutParams matchWrap() {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    /**
     * Converts density-independent pixels to pixels. For example, at density 2.75, 16 dp rounds to
     * 44 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
