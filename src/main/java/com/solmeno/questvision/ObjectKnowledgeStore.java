package com.solmeno.questvision;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local inventory under files/vision_inventory: the enrolled site/room context and the user's
 * verdicts on detections as JSON lines. No photos, depth or 3D data are kept here.
 */
final class ObjectKnowledgeStore {
    /** Entry time of every zip entry, so identical content gives identical bytes. */
    private static final long FIXED_ENTRY_TIME = 946684800000L;

    private final File contextFile;
    private final File observations;

    /**
     * keepPhotos is the user's consent to keep photos for training; this store keeps none, with
     * or without it.
     */
    ObjectKnowledgeStore(Context context, boolean keepPhotos) {
        File root = new File(context.getFilesDir(), "vision_inventory");
        if (!root.exists() && !root.mkdirs()) {
            throw new IllegalStateException("Inventaris lokal tidak dapat dibuat");
        }
        contextFile = new File(root, "canonical_context.json");
        observations = new File(root, "observations.jsonl");
    }

    synchronized void applyCanonicalContext(String siteId, String siteName, String roomId,
                                            String roomName, String floorId) {
        try {
            JSONObject row = new JSONObject().put("schema", 1)
                    .put("site_id", siteId).put("site_name", siteName)
                    .put("room_id", roomId).put("room_name", roomName).put("floor_id", floorId);
            Files.write(contextFile.toPath(), row.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("Konteks lokasi tidak dapat disimpan", e);
        }
    }

    /** Appends the verdict (benar, salah or ubah) on one detection with the current context. */
    synchronized void recordObservation(DetectionItem item, String verdict, String userLabel)
            throws IOException {
        try {
            JSONObject place = contextFile.isFile()
                    ? new JSONObject(new String(Files.readAllBytes(contextFile.toPath()), "UTF-8"))
                    : new JSONObject();
            JSONObject row = new JSONObject().put("schema", 1)
                    .put("observation_id", UUID.randomUUID().toString())
                    .put("observed_at_ms", System.currentTimeMillis())
                    .put("verdict", verdict).put("user_label", userLabel)
                    .put("raw_label", item.rawLabel).put("display_label", item.displayLabel)
                    .put("track_id", item.trackId).put("confidence", item.score)
                    .put("distance_m", Float.isNaN(item.distanceMeters)
                            ? JSONObject.NULL : item.distanceMeters)
                    .put("bbox", new JSONObject().put("left", item.box.left)
                            .put("top", item.box.top).put("right", item.box.right)
                            .put("bottom", item.box.bottom))
                    .put("site_id", place.optString("site_id", ""))
                    .put("site_name", place.optString("site_name", ""))
                    .put("room_id", place.optString("room_id", ""))
                    .put("room_name", place.optString("room_name", ""))
                    .put("floor_id", place.optString("floor_id", ""))
                    .put("image_saved", false);
            try (FileWriter writer = new FileWriter(observations, true)) {
                writer.write(row.toString());
                writer.write('\n');
            }
        } catch (JSONException e) {
            throw new IOException("Observasi tidak dapat disimpan", e);
        }
    }

    synchronized int observationCount() {
        if (!observations.isFile()) return 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(observations))) {
            int rows = 0;
            for (String line; (line = reader.readLine()) != null;) if (!line.trim().isEmpty()) rows++;
            return rows;
        } catch (IOException e) {
            return 0;
        }
    }

    /** The context and all observations, in a fixed order with fixed entry times. */
    synchronized void writeMetadataSyncZip(OutputStream output) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(output);
        for (File file : new File[] {contextFile, observations}) {
            ZipEntry entry = new ZipEntry(file.getName());
            entry.setTime(FIXED_ENTRY_TIME);
            zip.putNextEntry(entry);
            if (file.isFile()) zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        // finish, not close: the caller owns the stream and syncs it before closing.
        zip.finish();
    }
}
