/*
 * Enrolls the device with a server on one background thread: it builds a JSON body from the
 * trimmed enrollment code, an ANDROID_ID-based fingerprint and version strings, POSTs it over
 * HTTPS to the enroll endpoint, and hands the JSON reply to VisionCredentialStore. Each enroll
 * outcome goes back through the Callback on the main thread via post, which drops results once
 * close has run. summary reads the same credential store on the caller's thread to build a status
 * line. The single-thread executor runs enroll calls one after another in submission order.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class KimAiEnrollmentClient {
    /**
     * Receives a success flag and a user-facing message; it runs on the main looper and is skipped
     * after close.
     */
    interface Callback { void onResult(boolean success, String message); }

    /**
     * shutdownNow in close interrupts a running enrollment and discards queued ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final VisionCredentialStore credentials;
    /**
     * volatile so the worker thread sees a close made on the main thread before it posts.
     */
    private volatile boolean closed;

    KimAiEnrollmentClient(Context context) {
        // Holds the application context rather than the caller's, so the long-lived client does
        // not keep an Activity alive.
        this.context = context.getApplicationContext();
        credentials = new VisionCredentialStore(this.context);
    }

    void enroll(String rawServerUrl, String code, Callback callback) {
        executor.execute(() -> {
            try {
                String serverUrl = VisionSyncProtocol.normalizeServerUrl(rawServerUrl);
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // A missing ID or one shorter than 8 characters becomes a SecurityException, which
                // the catch below turns into a failed callback.
                if (androidId == null || androidId.length() < 8)
                    throw new SecurityException("identitas perangkat Android tidak tersedia");
                JSONObject body = new JSONObject();
                body.put("enrollment_code", code == null ? "" : code.trim());
                body.put("device_fingerprint", "com.solmeno.visionmobile:" + androidId);
                body.put("app_version", "0.6.0");
                body.put("platform_version", Build.MANUFACTURER + ' ' + Build.MODEL + " / Android " + Build.VERSION.RELEASE);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                HttpsURLConnection connection = (HttpsURLConnection) VisionSyncProtocol
                        .endpoint(serverUrl, "/api/vision/v1/enroll").openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(60_000);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Content-Length is the UTF-8 byte count of the body, not its character count.
                connection.setFixedLengthStreamingMode(payload.length);
                connection.setDoOutput(true);
                final JSONObject response;
                int status;
                try {
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(payload);
                    }
                    status = connection.getResponseCode();
                    // A success status reads the body stream and any other status reads the error
                    // stream; readSmall returns an empty string when the error stream is null.
                    String text = readSmall(status >= 200 && status < 300 ?
                            connection.getInputStream() : connection.getErrorStream());
                    if (status < 200 || status >= 300) {
                        String detail = "HTTP " + status;
                        // Prefers the server's "detail" field; if the body is not JSON or lacks
                        // that field, the message stays like "HTTP 403".
                        try { detail = new JSONObject(text).optString("detail", detail); }
                        catch (Exception ignored) { }
                        throw new IllegalStateException(detail);
                    }
                    response = new JSONObject(text);
                } finally { connection.disconnect(); }
                // Reached only after a 2xx status and a JSON parse, so a rejected or unreadable
                // reply never reaches the store.
                credentials.save(serverUrl, response);
                post(() -> callback.onResult(true,
                        "Terhubung ke " + response.optString("site_name", "KIM") + " / "
                                + response.optString("room_name", "lokasi belum ditentukan")));
            } catch (Exception e) {
                String message = e.getMessage();
                // A message-less exception reports its simple class name, e.g.
                // "NullPointerException".
                if (message == null || message.trim().isEmpty()) message = e.getClass().getSimpleName();
                // Caps the reported text at 180 characters.
                final String finalMessage = message.length() > 180 ? message.substring(0, 180) : message;
                post(() -> callback.onResult(false, "Enrollment gagal: " + finalMessage));
            }
        });
    }

    /**
     * Any failure while loading credentials yields a fixed text instead of an exception.
     */
    String summary() {
        try {
            VisionCredentialStore.Enrollment enrollment = credentials.load();
            return enrollment == null ? "KIM AI belum enrollment"
                    : "KIM AI: " + enrollment.siteName + " / " + enrollment.roomName;
        } catch (Exception e) { return "Kredensial KIM AI tidak dapat dibuka"; }
    }

    void close() {
        closed = true;
        executor.shutdownNow();
    }

    private void post(Runnable runnable) { if (!closed) main.post(runnable); }

    private static String readSmall(InputStream input) throws Exception {
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int read; (read = source.read(buffer)) != -1;) {
                total += read;
                // Caps the body at 262144 bytes (256 KiB); the check runs before each write, so
                // the chunk that crosses the cap throws and nothing is decoded.
                if (total > 256 * 1024) throw new IllegalStateException("respons terlalu besar");
                output.write(buffer, 0, read);
            }
            // Decodes the collected bytes as UTF-8.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
