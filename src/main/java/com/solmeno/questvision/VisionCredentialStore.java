/*
 * Keeps one device enrollment and the most recent batch acknowledgement in an app-private
 * preferences file, so both survive restarts. save checks an enrollment response and writes all
 * its fields in one synchronous commit. load rebuilds the enrollment only once a token has been
 * stored. recordAck and lastAckSummary store and format the last acknowledged batch.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** KIM enrollment and the last batch ACK, kept in private preferences. */
final class VisionCredentialStore {
    /**
     * Plain holder filled by load; a field missing from the preferences falls back to the same
     * default that save writes.
     */
    static final class Enrollment {
        String serverUrl;
        String deviceId;
        String deviceToken;
        String siteName;
        String roomName;
    }

    private final SharedPreferences preferences;

    VisionCredentialStore(Context context) {
        // The application context is used so the store never keeps an Activity alive.
        preferences = context.getApplicationContext()
                .getSharedPreferences("vision_credentials", Context.MODE_PRIVATE);
    }

    /** Saves nothing unless the response carries device_id and device_token. */
    void save(String serverUrl, JSONObject response) throws Exception {
        // optString turns an absent key into "", so the emptiness check below treats a missing key
        // and an empty value alike.
        String deviceId = response.optString("device_id", "");
        String deviceToken = response.optString("device_token", "");
        if (deviceId.isEmpty() || deviceToken.isEmpty()) {
            throw new SecurityException("Respons enrollment tanpa device_id atau device_token");
        }
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception so the caller knows the enrollment did not persist.
        if (!preferences.edit()
                .putString("server_url", serverUrl)
                .putString("device_id", deviceId)
                .putString("device_token", deviceToken)
                .putString("site_name", response.optString("site_name", "KIM"))
                .putString("room_name", response.optString("room_name", "Belum ditentukan"))
                .commit()) {
            throw new IllegalStateException("Kredensial tidak dapat disimpan");
        }
    }

    Enrollment load() {
        // The stored device token marks a completed enrollment; without it load returns null.
        if (!preferences.contains("device_token")) return null;
        Enrollment enrollment = new Enrollment();
        enrollment.serverUrl = preferences.getString("server_url", "");
        enrollment.deviceId = preferences.getString("device_id", "");
        enrollment.deviceToken = preferences.getString("device_token", "");
        enrollment.siteName = preferences.getString("site_name", "KIM");
        enrollment.roomName = preferences.getString("room_name", "Belum ditentukan");
        return enrollment;
    }

    String serverUrl() { return preferences.getString("server_url", ""); }

    /**
     * Overwrites the previous values, so only the last acknowledgement is kept.
     */
    void recordAck(String sha256, String batchId) {
        preferences.edit().putString("ack_sha256", sha256).putString("ack_batch_id", batchId).commit();
    }

    String lastAckSummary() {
        String batchId = preferences.getString("ack_batch_id", null);
        if (batchId == null) return "Belum ada ACK dari server";
        // Shows only the first 12 hex characters of the stored digest.
        return "ACK terakhir: batch " + batchId + " (SHA-256 "
                + preferences.getString("ack_sha256", "").substring(0, 12) + "...)";
    }
}
