/*
 * Lets the user pick a photo or video, runs ML Kit object detection on it off the main thread, and
 * stores per-frame results in LocalMediaIntelligenceStore. onActivityResult starts a worker thread
 * that calls analysePhoto or analyseVideo. Each one registers the asset, then feeds one or more
 * bitmaps to analyseFrame. That method detects objects, profiles each box with
 * VisualObjectProfile, records the frame and posts an annotated copy. Every view update goes back
 * through runOnUiThread.
 */
package com.solmeno.questvision;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Size;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Analyses a picked photo, screenshot or video: ML Kit boxes, a visual profile per box and the
 * metadata kept in LocalMediaIntelligenceStore. The media itself is neither copied nor uploaded.
 */
public final class MediaIntelligenceActivity extends Activity {
    /**
     * These codes tell photo and video picks apart in onActivityResult; any other code is passed
     * over.
     */
    private static final int PICK_PHOTO = 41, PICK_VIDEO = 42;
    /** Longest side of an analysed picture; larger ones are scaled down. */
    private static final int MAX_SIDE = 1280;
    private TextView statusView;
    private ImageView pictureView;
    private TextView captionView;
    private TextView summaryView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); root.setPadding(dp(20), dp(20), dp(20), dp(20));
        root.setBackgroundColor(Color.rgb(3, 7, 11));
        root.addView(text("MEDIA INTELLIGENCE", 24, Color.rgb(72, 229, 194), true), matchWrap());
        statusView = text("Pilih foto, screenshot, atau video. Media tidak disalin; hanya metadata yang disimpan.",
                16, Color.WHITE, false);
        LinearLayout.LayoutParams statusParams = matchWrap(); statusParams.setMargins(0, dp(12), 0, dp(12));
        root.addView(statusView, statusParams);
        root.addView(button("Pilih Foto / Screenshot", "image/*", PICK_PHOTO), new LinearLayout.LayoutParams(-1, dp(54)));
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(-1, dp(54));
        videoParams.setMargins(0, dp(10), 0, 0);
        root.addView(button("Pilih Video", "video/*", PICK_VIDEO), videoParams);
        pictureView = new ImageView(this); pictureView.setAdjustViewBounds(true);
        LinearLayout.LayoutParams pictureParams = matchWrap(); pictureParams.setMargins(0, dp(14), 0, dp(8));
        root.addView(pictureView, pictureParams);
        captionView = text("", 14, Color.WHITE, false);
        root.addView(captionView, matchWrap());
        summaryView = text("", 13, Color.rgb(180, 194, 212), false);
        LinearLayout.LayoutParams summaryParams = matchWrap(); summaryParams.setMargins(0, dp(8), 0, 0);
        root.addView(summaryView, summaryParams);
        ScrollView scrollView = new ScrollView(this); scrollView.setFillViewport(true);
        scrollView.addView(root);
        setContentView(scrollView);
    }

    private Button button(String label, String type, int request) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(label); button.setTextSize(16);
        button.setOnClickListener(v -> {
            try {
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE yields a content URI that can be
                // opened as a stream; the MIME filter limits the picker to images or to videos.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType(type), request);
            } catch (ActivityNotFoundException e) {
                // With no app to handle the picker, the user sees a warning and the app does not
                // crash.
                status("Pemilih berkas tidak tersedia: " + concise(e), true);
            }
        });
        return button;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PHOTO && requestCode != PICK_VIDEO) return;
        // Cancel, a missing intent or a missing URI all end here, before anything is registered.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            status("Pemilihan dibatalkan; tidak ada yang disimpan.", false);
            return;
        }
        Uri uri = data.getData();
        boolean video = requestCode == PICK_VIDEO;
        status(video ? "Menganalisis keyframe video..." : "Menganalisis gambar...", false);
        summaryView.setText(""); captionView.setText(""); pictureView.setImageBitmap(null);
        // Decoding, detection and Tasks.await block, so they run on a named background thread; any
        // exception is shown as a warning on the UI thread.
        new Thread(() -> {
            try {
                if (video) analyseVideo(uri); else analysePhoto(uri);
            } catch (Exception e) {
                runOnUiThread(() -> status("Analisis media gagal: " + concise(e), true));
            }
        }, "media-intelligence").start();
    }

    private void analysePhoto(Uri uri) throws Exception {
        // ImageDecoder turns the photo upright by its EXIF orientation; sizes are the upright ones.
        Size[] size = new Size[1];
        String[] decodedMime = new String[1];
        Bitmap bitmap;
        // A DecodeException (not an image) or another IOException ends the analysis before
        // anything is registered in the store.
        try {
            // The header listener runs before pixels are decoded. It records the upright size and
            // MIME type, asks for a software-backed bitmap and doubles the sample size until the
            // longest side fits. A 4000×3000 photo tries 1 (4000), 2 (2000), then 4 (1000 ≤ 1280),
            // decoding about 1000×750.
            bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), uri), (decoder, info, source) -> {
                size[0] = info.getSize(); decodedMime[0] = info.getMimeType();
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                int sample = 1;
                while (Math.max(size[0].getWidth(), size[0].getHeight()) / sample > MAX_SIDE) sample *= 2;
                decoder.setTargetSampleSize(sample);
            });
        } catch (ImageDecoder.DecodeException e) { unreadable("bukan gambar"); return; }
        catch (IOException e) { unreadable(concise(e)); return; }
        String mime = getContentResolver().getType(uri);
        // The display name and the URI text are searched together, lower-cased, for screenshot to
        // choose the asset kind.
        String name = (displayName(uri) + " " + uri).toLowerCase(Locale.ROOT);
        LocalMediaIntelligenceStore store = new LocalMediaIntelligenceStore(this);
        // register receives the full upright size from the header, not the sampled bitmap's size,
        // and a duration of 0.
        String assetId = store.register(uri, name.contains("screenshot") ? "screenshot" : "photo",
                mime != null ? mime : decodedMime[0], size[0].getWidth(), size[0].getHeight(), 0);
        try (ObjectDetector detector = detector()) {
            int objects = analyseFrame(store, detector, assetId, 0, 0, "foto_penuh", bitmap);
            showSummary(store, objects, 1);
        }
    }

    private void analyseVideo(Uri uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The detector is opened inside the outer try, so the finally releases the retriever on
        // every path, including the early returns.
        try (ObjectDetector detector = detector()) {
            try { retriever.setDataSource(this, uri); }
            catch (RuntimeException e) { unreadable(concise(e)); return; }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration counts as 0 ms, which still analyses the first frame.
            long durationMs = duration == null ? 0 : Long.parseLong(duration);
            Bitmap first = frameAt(retriever, 0);
            // If no frame can be read at 0 ms, the video is reported unreadable before
            // registration.
            if (first == null) { unreadable("tidak ada bingkai video"); return; }
            String mime = getContentResolver().getType(uri);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            LocalMediaIntelligenceStore store = new LocalMediaIntelligenceStore(this);
            // Stored dimensions prefer the container metadata and fall back to the first frame's
            // size; the resolver's MIME type wins over the retriever's.
            String assetId = store.register(uri, "video", mime != null ? mime
                            : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
                    width == null ? first.getWidth() : Integer.parseInt(width),
                    height == null ? first.getHeight() : Integer.parseInt(height), durationMs);
            // Keyframes every second, or at most about eight across a long video.
            long interval = Math.max(1000L, durationMs / 8);
            int objects = 0, frames = 0;
            // t == 0 always runs once, so a zero-length video still gives one frame. A 20 s video
            // uses interval max(1000, 2500) = 2500 ms, with frames at 0, 2500, …, 17500, eight in
            // all; a 5 s video uses 1000 ms and gets five.
            for (long t = 0; t == 0 || t < durationMs; t += interval) {
                Bitmap frame = t == 0 ? first : frameAt(retriever, t);
                // A missing frame is skipped without using up an index, so stored frame indices
                // stay consecutive.
                if (frame == null) continue;
                objects += analyseFrame(store, detector, assetId, frames++, t, "interval_" + interval + "ms", frame);
            }
            showSummary(store, objects, frames);
        } finally {
            retriever.release();
        }
    }

    private static Bitmap frameAt(MediaMetadataRetriever retriever, long timeMs) {
        // getFrameAtTime takes microseconds, and OPTION_CLOSEST_SYNC returns the nearest sync
        // frame, so a keyframe need not land exactly on t.
        Bitmap frame = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        // Larger frames are scaled to fit MAX_SIDE with aspect kept: 1920×1080 uses scale
        // 1280/1920 and becomes 1280×720.
        if (frame == null || Math.max(frame.getWidth(), frame.getHeight()) <= MAX_SIDE) return frame;
        float scale = (float) MAX_SIDE / Math.max(frame.getWidth(), frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                Math.round(frame.getHeight() * scale), true);
    }

    /**
     * Each analysis builds its own single-image detector with multiple objects and classification
     * enabled; callers close it.
     */
    private static ObjectDetector detector() {
        return ObjectDetection.getClient(new ObjectDetectorOptions.Builder()
                .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
                .enableMultipleObjects().enableClassification().build());
    }

    /** Detects, profiles and stores one frame, then shows it with its boxes; returns the object count. */
    private int analyseFrame(LocalMediaIntelligenceStore store, ObjectDetector detector, String assetId,
                             int index, long timeMs, String reason, Bitmap bitmap) throws Exception {
        // Tasks.await blocks this worker thread until ML Kit finishes; rotation 0 passes the
        // bitmap as it stands.
        List<DetectedObject> objects = Tasks.await(detector.process(InputImage.fromBitmap(bitmap, 0)));
        List<DetectionItem> items = new ArrayList<>();
        List<VisualObjectProfile> profiles = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            DetectedObject object = objects.get(i);
            // An object with no labels gets object and score 0; otherwise the first label supplies
            // text and confidence.
            String label = object.getLabels().isEmpty() ? "object" : object.getLabels().get(0).getText();
            float score = object.getLabels().isEmpty() ? 0f : object.getLabels().get(0).getConfidence();
            RectF box = new RectF(object.getBoundingBox());
            // Each box is profiled against the same bitmap detection ran on, so box coordinates
            // and pixels agree.
            VisualObjectProfile profile = VisualObjectProfile.analyze(bitmap, box, label);
            String caption = labelText(label) + " · " + profile.primaryColorName
                    + (profile.materialHypotheses.isEmpty() ? "" : " · " + profile.materialHypotheses.get(0).material);
            // Without a tracking ID the list index is used; distance is NaN, the DetectionItem
            // value for unknown.
            items.add(new DetectionItem(object.getTrackingId() == null ? i : object.getTrackingId(),
                    label, caption, score, Float.NaN, box));
            profiles.add(profile);
        }
        // The frame is stored before annotate runs, so the store receives the bitmap without drawn
        // boxes.
        store.recordFrame(assetId, index, timeMs, reason, bitmap, items, profiles);
        Bitmap annotated = annotate(bitmap, items);
        StringBuilder captions = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // Score prints as a whole percent, so 0.834 shows as 83%, followed by the profile's
            // shape.
            captions.append(i == 0 ? "" : "\n").append(i + 1).append(". ").append(items.get(i).displayLabel)
                    .append(String.format(Locale.ROOT, " (%.0f%%) · %s", items.get(i).score * 100, profiles.get(i).shape));
        }
        String shown = items.isEmpty() ? "Tidak ada objek terdeteksi pada bingkai ini." : captions.toString();
        // For a video each frame replaces the previous one, so the last keyframe stays on screen.
        runOnUiThread(() -> { pictureView.setImageBitmap(annotated); captionView.setText(shown); });
        return items.size();
    }

    private static Bitmap annotate(Bitmap bitmap, List<DetectionItem> items) {
        // Drawing goes on a mutable ARGB_8888 copy, leaving the passed bitmap unchanged.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copy);
        // Line width grows with image width, at least 2 px: a 1000 px wide image gets 5 px lines
        // and 40 px text.
        float stroke = Math.max(2f, copy.getWidth() / 200f);
        Paint box = new Paint(); box.setStyle(Paint.Style.STROKE); box.setStrokeWidth(stroke);
        box.setColor(Color.rgb(72, 229, 194));
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG); label.setColor(Color.rgb(72, 229, 194));
        label.setTextSize(stroke * 8);
        for (int i = 0; i < items.size(); i++) {
            RectF r = items.get(i).box;
            canvas.drawRect(r, box);
            String caption = (i + 1) + ". " + items.get(i).displayLabel;
            // The caption starts at the box's left edge but is pulled left so it ends inside the
            // image, and is clamped at 0. Its baseline sits above the box top but no higher than
            // the text size, so it is never cut off at the top.
            float x = Math.max(0, Math.min(r.left, copy.getWidth() - label.measureText(caption)));
            canvas.drawText(caption, x, Math.max(label.getTextSize(), r.top - stroke * 2), label);
        }
        return copy;
    }

    private static String labelText(String label) {
        // Only person and object are translated, ignoring case; other labels pass through
        // unchanged.
        return "person".equalsIgnoreCase(label) ? "orang" : "object".equalsIgnoreCase(label) ? "objek" : label;
    }

    private void showSummary(LocalMediaIntelligenceStore store, int objects, int frames) {
        // The store totals count every asset saved so far, not just this one.
        String summary = "Item ini: " + objects + " objek dalam " + frames + " bingkai • Tersimpan: "
                + store.assetCount() + " aset, " + store.detectionCount() + " deteksi";
        runOnUiThread(() -> { summaryView.setText(summary); status("Analisis selesai. Ukuran fisik perlu verifikasi (tanpa kedalaman).", false); });
    }

    private void unreadable(String why) {
        runOnUiThread(() -> status("Berkas tidak dapat dibaca (" + why + "); tidak ada yang disimpan.", true));
    }

    private String displayName(Uri uri) {
        // Uses the provider's display name when the query returns a row, otherwise the URI's last
        // path segment.
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return uri.getLastPathSegment();
    }

    private void status(String message, boolean warning) {
        statusView.setText(message);
        statusView.setTextColor(warning ? Color.rgb(255, 160, 120) : Color.WHITE);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private static String concise(Throwable error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName() : message;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
