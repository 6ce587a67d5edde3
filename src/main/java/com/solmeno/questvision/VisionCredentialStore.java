package com.solmeno.questvision;

import android.content.Context;

import org.json.JSONObject;

final class VisionCredentialStore {
    static final class Enrollment {
        String serverUrl;
        String deviceId;
        String deviceToken;
        String siteName;
        String roomName;
    }

    VisionCredentialStore(Context context) { }

    void save(String serverUrl, JSONObject response) throws Exception { }

    Enrollment load() { return null; }

    String serverUrl() { return ""; }

    void recordAck(String sha256, String batchId) { }

    String lastAckSummary() { return "Belum ada ACK"; }
}
