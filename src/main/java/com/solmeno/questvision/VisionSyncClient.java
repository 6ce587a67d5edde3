/*
 * Enrolls the device with a remote server and uploads inventory metadata and media analysis
 * results over HTTPS. All network work runs on one background thread, and progress reaches a
 * Listener on the main thread. enroll posts a JSON enrollment request, applies the returned site
 * and room context to the knowledge store, then saves the credentials. syncNow needs those saved
 * credentials and fails until enroll has succeeded: it writes a metadata zip into an outbox
 * directory, uploads every zip there in name order, deletes each only after a matching committed
 * acknowledgement, then registers and reports each pending media item. An atomic busy flag lets
 * only one enroll or sync run at a time.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class VisionSyncClient {
    /**
     * Receives the status text, whether work is still running, and whether the device counts as
     * enrolled; post delivers every call on the main thread and drops it once close has run.
     */
    interface Listener { void onStatus(String message, boolean busy, boolean enrolled); }

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Cap of 1,048,576 bytes on any response body read by readSmall; a longer body aborts the
     * request with an exception.
     */
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;

    private final Context context;
    private final ObjectKnowledgeStore knowledgeStore;
    private final LocalMediaIntelligenceStore mediaStore;
    private final VisionCredentialStore credentials;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread serializes enroll and sync, so the knowledge store, media store and
     * outbox are only touched from this one background thread here.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by compareAndSet at the start of enroll or syncNow and cleared in the task's finally
     * block. A call made while it is set returns at once, with no status message.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final Listener listener;
    /**
     * Volatile because close writes it on the caller's thread while the callbacks queued by post
     * read it on the main thread.
     */
    private volatile boolean closed;

    VisionSyncClient(Context context, ObjectKnowledgeStore knowledgeStore,
                     VisionCredentialStore credentials, Listener listener) {
        // Keeps the application context rather than the caller's, so the client does not hold on
        // to an Activity; it is used for the settings lookup and the files directory.
        this.context = context.getApplicationContext();
        this.knowledgeStore = knowledgeStore;
        this.mediaStore = new LocalMediaIntelligenceStore(this.context);
        this.credentials = credentials;
        this.listener = listener;
    }

    void enroll(String rawServerUrl, String enrollmentCode) {
        if (!busy.compareAndSet(false, true)) return;
        post("Mendaftarkan perangkat ke KIM...", true, false);
        executor.execute(() -> {
            try {
                String serverUrl = VisionSyncProtocol.normalizeServerUrl(rawServerUrl);
                // The device fingerprint is built from ANDROID_ID; a null ID or one shorter than 8
                // characters stops enrollment before any network call is made.
                String androidId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId == null || androidId.length() < 8) {
                    throw new SecurityException("Identitas perangkat Android tidak tersedia");
                }
                JSONObject request = new JSONObject()
                        .put("enrollment_code", enrollmentCode.trim())
                        .put("device_fingerprint", "com.solmeno.visionmobile:" + androidId)
                        .put("app_version", "0.6.0")
                        .put("platform_version",
                                Build.MANUFACTURER + " " + Build.MODEL + " / Android "
                                        + Build.VERSION.RELEASE);
                JSONObject response = postJson(
                        VisionSyncProtocol.endpoint(serverUrl, "/api/vision/v1/enroll"), request);
                // site_id and room_id are required: getString throws if either is missing, so the
                // catch path runs before anything is stored, while missing names fall back to
                // defaults.
                knowledgeStore.applyCanonicalContext(
                        response.getString("site_id"),
                        response.optString("site_name", "KIM"),
                        response.getString("room_id"),
                        response.optString("room_name", "Belum ditentukan"),
                        response.optString("floor_id", ""));
                credentials.save(serverUrl, response);
                post("Terhubung: " + response.optString("site_name", "KIM") + " / "
                        + response.optString("room_name", "Belum ditentukan"), false, true);
            } catch (Exception failure) {
                // The listener gets enrolled=false on any failure here, even if an earlier
                // enrollment is still saved.
                post("Enrollment gagal: " + concise(failure), false, false);
            } finally {
                busy.set(false);
            }
        });
    }

    void syncNow() {
        if (!busy.compareAndSet(false, true)) return;
        post("Menyiapkan outbox metadata...", true, true);
        executor.execute(() -> {
            try {
                VisionCredentialStore.Enrollment enrollment = credentials.load();
                // Sync works only with saved credentials; a missing enrollment is reported through
                // the catch below.
                if (enrollment == null) throw new SecurityException("Perangkat belum enrollment");
                List<JSONObject> pendingMedia = mediaStore.pendingSyncPayloads();
                // This early return still reaches the finally block, so busy is cleared.
                if (knowledgeStore.observationCount() == 0 && pendingMedia.isEmpty()) {
                    post("Belum ada observasi atau media untuk disinkronkan", false, true);
                    return;
                }
                // The outbox lives in app-private storage and survives across runs, so zips left
                // by a failed sync are uploaded again on the next call.
                File outbox = new File(context.getFilesDir(), "vision_sync_outbox");
                if (!outbox.exists() && !outbox.mkdirs()) {
                    throw new IllegalStateException("Outbox sinkronisasi tidak dapat dibuat");
                }
                // A new batch is written only when observations exist, but zips already waiting in
                // the outbox are uploaded either way. Because batches are named by digest,
                // unchanged metadata lands on the same file name rather than adding a second file.
                if (knowledgeStore.observationCount() > 0) createStableBatch(outbox);
                File[] batches = outbox.listFiles((dir, name) -> name.endsWith(".zip"));
                // listFiles returns null on an I/O error; that case is treated as an empty outbox.
                if (batches == null) batches = new File[0];
                // Sorting by name gives a fixed upload order; for digest-named batches this is not
                // the order they were created in.
                Arrays.sort(batches, Comparator.comparing(File::getName));
                int sent = 0;
                for (File batch : batches) {
                    // The digest is recomputed from the file bytes, sent as a header, and must be
                    // echoed back in the acknowledgement.
                    String sha256 = VisionSyncProtocol.sha256(batch);
                    JSONObject response = upload(enrollment, batch, sha256);
                    JSONObject ack = response.getJSONObject("ack");
                    // A batch that is not committed, or whose echoed digest differs, throws here;
                    // that file stays in the outbox, later batches are not tried, and media sync
                    // is skipped.
                    if (!ack.optBoolean("committed", false)
                            || !sha256.equals(ack.getString("source_sha256"))) {
                        throw new SecurityException("ACK server tidak cocok dengan batch lokal");
                    }
                    // The acknowledgement is recorded before the delete, so if the delete fails
                    // the record exists but the file remains and is uploaded again on the next
                    // sync.
                    credentials.recordAck(sha256, ack.getString("batch_id"));
                    if (!batch.delete()) throw new IllegalStateException(
                            "ACK diterima tetapi outbox tidak dapat dibersihkan");
                    sent++;
                }
                // Media is sent only after every metadata batch has been acknowledged and removed.
                int mediaSent = syncMedia(enrollment, pendingMedia);
                post("Sinkronisasi selesai: " + sent + " batch inventaris, "
                        + mediaSent + " media ACK\n" + credentials.lastAckSummary(),
                        false, true);
            } catch (Exception failure) {
                // Whether the device is enrolled is checked again here, because the failure may
                // itself be the missing enrollment.
                post("Sinkronisasi tertahan; outbox tetap aman: " + concise(failure),
                        false, enrolledQuietly());
            } finally {
                busy.set(false);
            }
        });
    }

    /**
     * Any exception while loading credentials counts as not enrolled.
     */
    boolean enrolledQuietly() {
        try { return credentials.load() != null; } catch (Exception ignored) { return false; }
    }

    String enrollmentSummary() {
        try {
            VisionCredentialStore.Enrollment enrollment = credentials.load();
            if (enrollment == null) return "Belum terhubung ke database KIM";
            return enrollment.siteName + " / " + enrollment.roomName + "\n"
                    + credentials.lastAckSummary();
        } catch (Exception failure) {
            return "Kredensial tidak dapat dibuka: " + concise(failure);
        }
    }

    void close() {
        closed = true;
        // shutdownNow interrupts a running task; status messages it already queued are still
        // dropped, because each callback checks closed when it runs.
        executor.shutdownNow();
    }

    // Writes the metadata zip and names it by its SHA-256, so identical batches collapse into one file.
    private File createStableBatch(File outbox) throws Exception {
        // Uses a fixed temporary name; FileOutputStream truncates any leftover from an earlier
        // interrupted run.
        File temporary = new File(outbox, "metadata.part");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            knowledgeStore.writeMetadataSyncZip(output);
            // Forces the bytes to disk before hashing and renaming, so a finalized zip holds the
            // full contents.
            output.getFD().sync();
        }
        String digest = VisionSyncProtocol.sha256(temporary);
        File finalFile = new File(outbox, digest + ".zip");
        // When a batch with the same digest already exists, the new copy is discarded and the
        // existing file is returned.
        if (finalFile.exists()) {
            if (!temporary.delete()) throw new IllegalStateException("Batch sementara terkunci");
        } else if (!temporary.renameTo(finalFile)) {
            throw new IllegalStateException("Finalisasi outbox gagal");
        }
        return finalFile;
    }

    /**
     * Sends without device credentials; only enroll calls it. The body is encoded first so
     * fixed-length streaming can declare its exact byte count.
     */
    private static JSONObject postJson(URL url, JSONObject body) throws Exception {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(payload.length);
        connection.setDoOutput(true);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            return readJsonResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams the zip in 64 KiB chunks, with the length fixed from the file size, so the whole
     * batch is never held in memory. Every call sends a fresh random nonce and the current time in
     * milliseconds alongside the digest, device id and bearer token.
     */
    private static JSONObject upload(VisionCredentialStore.Enrollment enrollment,
                                     File batch, String sha256) throws Exception {
        URL url = VisionSyncProtocol.endpoint(enrollment.serverUrl, "/api/vision/v1/batches");
        HttpsURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/zip");
        connection.setRequestProperty("X-Content-SHA256", sha256);
        connection.setRequestProperty("X-KIM-Vision-Device", enrollment.deviceId);
        connection.setRequestProperty("Authorization", "Bearer " + enrollment.deviceToken);
        connection.setRequestProperty("X-Request-Nonce", UUID.randomUUID().toString());
        connection.setRequestProperty(
                "X-Request-Timestamp-Ms", Long.toString(System.currentTimeMillis()));
        connection.setFixedLengthStreamingMode(batch.length());
        connection.setDoOutput(true);
        try {
            try (FileInputStream input = new FileInputStream(batch);
                 OutputStream output = connection.getOutputStream()) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            return readJsonResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Each item takes two requests: its registration returns asset_id and job_id, then its result
     * is posted to that job's edge-result endpoint, and only a status of completed counts. A
     * failure throws at once; with three pending items and the second failing, the first stays
     * recorded and the third is not sent.
     */
    private int syncMedia(VisionCredentialStore.Enrollment enrollment, List<JSONObject> pending)
            throws Exception {
        int sent = 0;
        for (JSONObject item : pending) {
            JSONObject assetResponse = authenticatedPostJson(
                    VisionSyncProtocol.endpoint(enrollment.serverUrl, "/api/vision/v1/media/assets"),
                    item.getJSONObject("registration"), enrollment);
            String assetId = assetResponse.getString("asset_id");
            String jobId = assetResponse.getString("job_id");
            JSONObject ackResponse = authenticatedPostJson(
                    VisionSyncProtocol.endpoint(enrollment.serverUrl,
                            "/api/vision/v1/media/jobs/" + jobId + "/edge-result"),
                    item.getJSONObject("result"), enrollment);
            if (!"completed".equals(ackResponse.optString("status"))) {
                throw new SecurityException("ACK analisis media tidak lengkap");
            }
            mediaStore.recordSyncAck(item.getString("local_asset_id"), assetId, jobId);
            sent++;
        }
        return sent;
    }

    /**
     * Same request shape as postJson, plus the device id, bearer token, nonce and timestamp
     * headers that upload also sends.
     */
    private static JSONObject authenticatedPostJson(URL url, JSONObject body,
                                                    VisionCredentialStore.Enrollment enrollment)
            throws Exception {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpsURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("X-KIM-Vision-Device", enrollment.deviceId);
        connection.setRequestProperty("Authorization", "Bearer " + enrollment.deviceToken);
        connection.setRequestProperty("X-Request-Nonce", UUID.randomUUID().toString());
        connection.setRequestProperty(
                "X-Request-Timestamp-Ms", Long.toString(System.currentTimeMillis()));
        connection.setFixedLengthStreamingMode(payload.length);
        connection.setDoOutput(true);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            return readJsonResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Connecting may take up to 15 seconds and each read up to 60 seconds; caching is off and
     * every request asks for JSON.
     */
    private static HttpsURLConnection open(URL url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * A 2xx body is parsed as JSON. Any other status throws with a message built from the error
     * body, e.g. 401 with {"detail":"x"} gives "HTTP 401: x", while a body that is not JSON gives
     * just "HTTP 401".
     */
    private static JSONObject readJsonResponse(HttpsURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream();
        String text = readSmall(stream);
        if (status < 200 || status >= 300) {
            String detail = "HTTP " + status;
            try { detail += ": " + new JSONObject(text).optString("detail", "ditolak server"); }
            catch (Exception ignored) {}
            throw new IllegalStateException(detail);
        }
        return new JSONObject(text);
    }

    private static String readSmall(InputStream input) throws Exception {
        // A null stream, such as an error response with no body, reads as an empty JSON object.
        if (input == null) return "{}";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = source.read(buffer)) != -1) {
                // The size is checked before each write: with 1,046,000 bytes already buffered, a
                // further 4,096-byte read would exceed the cap and throws.
                if (output.size() + read > MAX_RESPONSE_BYTES) {
                    throw new SecurityException("Respons server terlalu besar");
                }
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }

    private void post(String message, boolean isBusy, boolean enrolled) {
        // closed is checked when the callback runs on the main thread, not when it is queued.
        main.post(() -> { if (!closed) listener.onStatus(message, isBusy, enrolled); });
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank, e.g. a
     * NullPointerException thrown with no message.
     */
    private static String concise(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.trim().isEmpty()
                ? throwable.getClass().getSimpleName() : message;
    }
}
