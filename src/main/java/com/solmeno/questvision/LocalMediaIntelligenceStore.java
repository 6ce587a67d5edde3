/*
 * Keeps a private on-device media index in four append-only JSON Lines files under
 * filesDir/media_intelligence: assets, keyframes, detections and sync acknowledgements. register
 * writes an asset row and returns its random UUID, which callers pass to recordFrame to add one
 * keyframe row plus one detection row per item, each paired by index with a VisualObjectProfile.
 * pendingSyncPayloads joins assets to their detections by asset_id, skips assets with an ack row,
 * and builds one upload body per asset; recordSyncAck appends the ack that drops that asset from
 * later batches. The writing methods and pendingSyncPayloads are synchronized on the instance,
 * while the two count methods are not.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Metadata media dan indeks visual lokal dalam berkas JSONL privat. */
public final class LocalMediaIntelligenceStore {
    /**
     * Each file holds one JSON object per line; asset_id is the key shared by all four.
     */
    private final File assets, keyframes, detections;
    private final File syncAcks;

    public LocalMediaIntelligenceStore(Context context) {
        File root = new File(context.getFilesDir(), "media_intelligence");
        // An existing directory is reused, so rows written by earlier instances stay visible.
        if (!root.exists() && !root.mkdirs()) throw new IllegalStateException("Tidak dapat membuat indeks media privat");
        assets = new File(root, "media_assets.jsonl");
        keyframes = new File(root, "media_keyframes.jsonl");
        detections = new File(root, "media_detections.jsonl");
        syncAcks = new File(root, "media_sync_acks.jsonl");
    }

    public synchronized String register(Uri uri, String sourceType, String mimeType,
                                        int width, int height, long durationMs) throws IOException {
        // This random id is the join key for keyframes, detections and acks.
        String assetId = UUID.randomUUID().toString();
        try {
            // captured_at_ms is the wall-clock time of registration, not a time read from the
            // media; a null mimeType is stored as application/octet-stream.
            JSONObject row = new JSONObject()
                    .put("schema", 1)
                    .put("asset_id", assetId).put("source_type", sourceType)
                    .put("source_ref", uri.toString()).put("mime_type", mimeType == null ? "application/octet-stream" : mimeType)
                    .put("captured_at_ms", System.currentTimeMillis()).put("duration_ms", durationMs)
                    .put("width_px", width).put("height_px", height)
                    .put("raw_media_copied", false).put("privacy_class", "private")
                    .put("review_status", "unverified");
            append(assets, row);
            return assetId;
        } catch (Exception e) { throw new IOException("Metadata media gagal dibuat", e); }
    }

    public synchronized void recordFrame(String assetId, int frameIndex, long timestampMs, String reason,
            Bitmap bitmap, List<DetectionItem> items, List<VisualObjectProfile> profiles) throws IOException {
        try {
            // Links each detection row written below to this keyframe.
            String keyframeId = UUID.randomUUID().toString();
            JSONObject frame = new JSONObject()
                    .put("schema", 1)
                    .put("keyframe_id", keyframeId).put("asset_id", assetId)
                    .put("frame_index", frameIndex).put("timestamp_ms", timestampMs).put("selection_reason", reason)
                    .put("width_px", bitmap.getWidth()).put("height_px", bitmap.getHeight())
                    .put("raw_frame_saved", false).put("detection_count", items.size());
            append(keyframes, frame);
            for (int i = 0; i < items.size(); i++) {
                // items and profiles are read at the same index, so profiles must follow the order
                // of items.
                DetectionItem item = items.get(i); VisualObjectProfile profile = profiles.get(i);
                JSONObject row = new JSONObject()
                        .put("schema", 1)
                        .put("detection_id", UUID.randomUUID().toString())
                        .put("asset_id", assetId).put("keyframe_id", keyframeId).put("timestamp_ms", timestampMs)
                        .put("raw_label", item.rawLabel).put("display_label", item.displayLabel)
                        .put("confidence", item.score)
                        .put("bbox_normalized", new JSONObject()
                                .put("left", item.box.left / bitmap.getWidth())
                                .put("top", item.box.top / bitmap.getHeight())
                                .put("right", item.box.right / bitmap.getWidth())
                                .put("bottom", item.box.bottom / bitmap.getHeight()))
                        .put("primary_color", profile.primaryColorName)
                        .put("primary_color_hex", profile.primaryColorHex)
                        .put("shape", profile.shape).put("visible_features", new JSONArray(profile.visibleFeatures));
                JSONArray materials = new JSONArray();
                for (MaterialHypothesisEngine.Hypothesis material : profile.materialHypotheses) {
                    materials.put(new JSONObject().put("material", material.material)
                            .put("family", material.family).put("confidence", material.confidence)
                            .put("assumption_only", true));
                    // Stops once three hypotheses are stored, keeping the first three in the
                    // profile's order.
                    if (materials.length() >= 3) break;
                }
                row.put("material_hypotheses", materials)
                   .put("estimated_width_m", Float.isNaN(profile.estimatedWidthM) ? JSONObject.NULL : profile.estimatedWidthM)
                   .put("estimated_height_m", Float.isNaN(profile.estimatedHeightM) ? JSONObject.NULL : profile.estimatedHeightM)
                   .put("dimension_basis", profile.dimensionBasis).put("requires_physical_verification", true)
                   .put("raw_media_retained", false);
                append(detections, row);
            }
        } catch (Exception e) { throw new IOException("Hasil analisis media gagal disimpan", e); }
    }

    public int assetCount() { return lineCount(assets); }
    public int detectionCount() { return lineCount(detections); }

    /** Membangun payload sinkron hanya untuk aset lokal yang belum menerima ACK. */
    public synchronized List<JSONObject> pendingSyncPayloads() throws IOException {
        try {
            Set<String> acknowledged = new HashSet<>();
            // A Set makes repeated acks for one asset harmless.
            for (JSONObject row : readRows(syncAcks)) acknowledged.add(row.optString("asset_id"));
            // Detections are read once and then scanned for every pending asset.
            List<JSONObject> detectionRows = readRows(detections);
            List<JSONObject> result = new ArrayList<>();
            for (JSONObject asset : readRows(assets)) {
                String assetId = asset.getString("asset_id");
                if (acknowledged.contains(assetId)) continue;
                JSONObject body = new JSONObject();
                JSONObject registration = new JSONObject()
                        .put("source_type", asset.getString("source_type"))
                        .put("source_ref", "android-local:" + assetId)
                        .put("mime_type", asset.optString("mime_type", "application/octet-stream"))
                        .put("captured_at_ms", asset.getLong("captured_at_ms"))
                        .put("duration_ms", asset.optLong("duration_ms", 0))
                        .put("width_px", asset.optInt("width_px", 1))
                        .put("height_px", asset.optInt("height_px", 1))
                        .put("raw_media_retained", false).put("privacy_class", "private")
                        .put("metadata", new JSONObject().put("edge_analyzed", true)
                                .put("app_version", "0.6.0")
                                .put("local_asset_id", assetId));
                body.put("registration", registration);
                JSONArray nodes = new JSONArray();
                for (JSONObject detection : detectionRows) {
                    if (!assetId.equals(detection.optString("asset_id"))) continue;
                    JSONObject node = new JSONObject()
                            .put("client_id", detection.getString("detection_id"))
                            .put("node_type", "ocr_text".equals(detection.optString("raw_label")) ? "text" : "object")
                            .put("label", detection.getString("raw_label"))
                            .put("confidence", detection.getDouble("confidence"))
                            .put("bbox", detection.getJSONObject("bbox_normalized"))
                            .put("timestamp_ms", detection.getLong("timestamp_ms"))
                            .put("caption", detection.optString("display_label"));
                    // Missing strings become empty text; a missing array comes back as null, and
                    // putting null makes org.json drop that key.
                    JSONObject attrs = new JSONObject()
                            .put("primary_color", detection.optString("primary_color"))
                            .put("primary_color_hex", detection.optString("primary_color_hex"))
                            .put("shape", detection.optString("shape"))
                            .put("visible_features", detection.optJSONArray("visible_features"))
                            .put("material_hypotheses", detection.optJSONArray("material_hypotheses"))
                            .put("requires_physical_verification", true);
                    nodes.put(node.put("attributes", attrs));
                }
                JSONObject edgeResult = new JSONObject();
                JSONArray modelRuns = new JSONArray();
                // A single model-run entry with fixed model names and duration 0; node_count
                // equals the number of nodes built for this asset.
                modelRuns.put(new JSONObject()
                        .put("model_name", "efficientdet_lite0+mlkit")
                        .put("model_version", "bundled-r1")
                        .put("task_type", "objects_ocr_attributes").put("runtime", "edge")
                        .put("duration_ms", 0)
                        .put("result", new JSONObject().put("node_count", nodes.length())
                                .put("raw_media_uploaded", false)));
                edgeResult.put("model_runs", modelRuns).put("nodes", nodes).put("edges", new JSONArray());
                // local_asset_id is repeated at the top level so the caller can hand it back to
                // recordSyncAck after the server accepts the body.
                body.put("result", edgeResult).put("local_asset_id", assetId);
                result.add(body);
            }
            return result;
        } catch (Exception e) {
            throw new IOException("Indeks media lokal tidak dapat disiapkan untuk sinkron", e);
        }
    }

    /**
     * The ack is matched only by local asset id; the server asset id and job id are stored but not
     * read by this class.
     */
    public synchronized void recordSyncAck(String localAssetId, String serverAssetId, String jobId)
            throws IOException {
        try { append(syncAcks, new JSONObject()
                .put("asset_id", localAssetId).put("server_asset_id", serverAssetId)
                .put("job_id", jobId).put("acked_at_ms", System.currentTimeMillis()));
        } catch (Exception e) { throw new IOException("ACK media tidak dapat disimpan", e); }
    }

    private static void append(File file, JSONObject row) throws IOException {
        // Each row is opened, appended and closed on its own; org.json escapes newlines inside
        // strings, so one row stays on one line.
        try (FileWriter writer = new FileWriter(file, true)) { writer.write(row.toString()); writer.write('\n'); }
    }

    /**
     * Counts every line, blank ones included, unlike readRows, and returns 0 when the file is
     * missing or cannot be read.
     */
    private static int lineCount(File file) {
        if (!file.isFile()) return 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            int rows = 0; while (reader.readLine() != null) rows++; return rows;
        } catch (IOException e) { return 0; }
    }

    private static List<JSONObject> readRows(File file) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        if (!file.isFile()) return result;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) if (!line.trim().isEmpty()) result.add(new JSONObject(line));
        }
        return result;
    }
}
