/*
 * Appends detection and activity metadata to a JSON-lines file, one object per call. Each record
 * method builds the whole object before opening the file, so a JSON error never leaves a partial
 * line. Both are synchronized on the instance, so two calls on the same store cannot interleave
 * their lines. Box coordinates are divided by frame width and height, turning pixels into
 * fractions of the frame. Zone entries use schema 1 and activity events use schema 2.
 */
package com.solmeno.questvision;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Local event log, one JSON object per line.
 * Only metadata is stored; no images are saved.
 */
public final class VisionEventStore {
    private final File events;

    public VisionEventStore(Context context) {
        File directory = new File(context.getFilesDir(), "vision_events");
        // The constructor fails at once if the folder is missing and cannot be made, so later
        // writes can rely on it existing.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Tidak dapat membuat folder event");
        }
        events = new File(directory, "events.jsonl");
    }

    public synchronized void recordZoneEntry(DetectionItem item, String zone,
                                             int width, int height) throws IOException {
        JSONObject event = new JSONObject();
        try {
            event.put("schema", 1);
            event.put("event_type", "zone_entry");
            event.put("source_type", "phone_camera");
            event.put("source_id", "s23fe_rear");
            event.put("occurred_at_ms", System.currentTimeMillis());
            event.put("zone", zone);
            event.put("track_id", item.trackId);
            event.put("label", item.rawLabel);
            event.put("score", item.score);
            // A NaN distance is written as JSON null because JSONObject rejects NaN numbers, and
            // the key stays present either way.
            event.put("distance_m", Float.isNaN(item.distanceMeters)
                    ? JSONObject.NULL : item.distanceMeters);
            JSONObject box = new JSONObject();
            // Math.max(1f, width) prevents division by zero, and with a width of 0 the pixel value
            // is written unchanged. Example: left 320 in a 1280-wide frame gives 0.25.
            box.put("left", item.box.left / Math.max(1f, width));
            box.put("top", item.box.top / Math.max(1f, height));
            box.put("right", item.box.right / Math.max(1f, width));
            box.put("bottom", item.box.bottom / Math.max(1f, height));
            event.put("box", box);
            event.put("image_saved", false);
        } catch (Exception failure) {
            throw new IOException("Gagal membuat event", failure);
        }

        // Write errors here propagate as plain IOException, while JSON errors above are wrapped
        // with a message.
        try (FileWriter writer = new FileWriter(events, true)) {
            writer.write(event.toString());
            writer.write('\n');
        }
    }

    public synchronized void recordActivity(VisionActivityAnalyzer.Event activity,
                                            int width, int height) throws IOException {
        JSONObject event = new JSONObject();
        try {
            event.put("schema", 2);
            event.put("event_type", activity.type);
            event.put("source_type", "phone_camera");
            event.put("source_id", "s23fe_rear");
            event.put("occurred_at_ms", activity.occurredAtMs);
            event.put("track_id", activity.trackId);
            event.put("label", activity.label);
            // A null direction becomes JSON null, so readers always find the key.
            event.put("direction", activity.direction == null
                    ? JSONObject.NULL : activity.direction);
            event.put("duration_ms", activity.durationMs);
            event.put("confidence", activity.confidence);
            event.put("requires_physical_verification", activity.requiresPhysicalVerification);
            event.put("box", normalizedBox(activity.item, width, height));
            event.put("image_saved", false);
            // The append sits inside the try, so a write failure is also wrapped in the activity
            // IOException, with the original as its cause.
            append(event);
        } catch (Exception failure) {
            throw new IOException("Gagal membuat event aktivitas", failure);
        }
    }

    private static JSONObject normalizedBox(DetectionItem item, int width, int height)
            throws Exception {
        JSONObject box = new JSONObject();
        box.put("left", item.box.left / Math.max(1f, width));
        box.put("top", item.box.top / Math.max(1f, height));
        box.put("right", item.box.right / Math.max(1f, width));
        box.put("bottom", item.box.bottom / Math.max(1f, height));
        return box;
    }

    /**
     * Opens the file in append mode on every call, and callers already hold the instance lock.
     */
    private void append(JSONObject event) throws IOException {
        try (FileWriter writer = new FileWriter(events, true)) {
            writer.write(event.toString());
            writer.write('\n');
        }
    }
}
