/*
 * Checks the KIM server address, builds endpoint URLs from it and computes hex SHA-256 digests of
 * files. endpoint passes every base URL through normalizeServerUrl before appending the path, so a
 * non-https or host-less address fails there rather than when connecting.
 */
package com.solmeno.questvision;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;

/** Server URL rules, endpoint URLs and file digests shared by both KIM clients. */
final class VisionSyncProtocol {
    /**
     * Static helpers only; no instances.
     */
    private VisionSyncProtocol() { }

    /** Trimmed https URL with a host and no trailing slash; anything else is refused. */
    static String normalizeServerUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        if (value.isEmpty()) throw new IllegalArgumentException("Alamat server KIM kosong");
        URI uri;
        try { uri = new URI(value); } catch (Exception e) {
            throw new IllegalArgumentException("Alamat server KIM tidak valid");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("Alamat server KIM harus memakai https://");
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("Alamat server KIM tidak memiliki host");
        }
        return value;
    }

    static URL endpoint(String serverUrl, String path) throws Exception {
        // The path is appended as given, with no encoding or separator added.
        return new URL(normalizeServerUrl(serverUrl) + path);
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            // Reads in 64 KiB chunks, so a large file is never held in memory whole.
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // "%02x" gives two lower-case hex digits per byte, 64 characters for SHA-256.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
