/*
 * Parses a JSON update manifest and checks it, yielding an immutable record for the updater. parse
 * reads every field before checking any rule, so a missing or mistyped key fails first. It then
 * checks package, version code, size, hash format, APK host and channel, in that order.
 * trustedManifestUrl applies the same HTTPS and host rules to the manifest's own address. Failures
 * are thrown as JSONException, MalformedURLException or SecurityException, never returned.
 */
package com.solmeno.questvision;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateManifest {
    /**
     * 100 MiB, which is 104,857,600 bytes. parse rejects any size above this, and also zero or
     * negative sizes.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    /**
     * Exactly 64 hex digits in either case, which is the length of a hex-written SHA-256 digest.
     */
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-fA-F]{64}$");

    final String packageName;
    final String versionName;
    final long versionCode;
    final long size;
    final String sha256;
    final URL apkUrl;
    final String releaseNotes;
    final String channel;

    private UpdateManifest(String packageName, String versionName, long versionCode,
            long size, String sha256, URL apkUrl, String releaseNotes, String channel) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.size = size;
        // The hash is stored upper-cased with a fixed locale, so any digest compared against it
        // must be upper case too.
        this.sha256 = sha256.toUpperCase(Locale.US);
        this.apkUrl = apkUrl;
        this.releaseNotes = releaseNotes;
        this.channel = channel;
    }

    static UpdateManifest parse(String json, String expectedPackage) throws Exception {
        JSONObject object = new JSONObject(json);
        // A missing or non-numeric schema reads as -1 and fails this check, so only schema 1
        // passes.
        if (object.optInt("schema", -1) != 1) {
            throw new JSONException("Schema manifest tidak didukung");
        }
        String packageName = required(object, "package_name");
        String versionName = required(object, "version_name");
        long versionCode = object.getLong("version_code");
        long size = object.getLong("size");
        String sha256 = required(object, "sha256");
        URL apkUrl = httpsUrl(required(object, "url"));
        // Channel defaults to "stable" when absent and is trimmed and lower-cased, so " Beta "
        // passes as "beta".
        String channel = object.optString("channel", "stable").trim().toLowerCase(Locale.US);

        if (!expectedPackage.equals(packageName)) {
            throw new SecurityException("Package manifest tidak cocok");
        }
        if (versionCode <= 0) {
            throw new JSONException("Version code tidak valid");
        }
        if (size <= 0 || size > MAX_APK_BYTES) {
            throw new JSONException("Ukuran APK tidak valid");
        }
        if (!SHA256.matcher(sha256).matches()) {
            throw new JSONException("SHA-256 tidak valid");
        }
        if (!isAllowedHost(apkUrl.getHost())) {
            throw new SecurityException("Host APK tidak diizinkan");
        }
        if (!"stable".equals(channel) && !"beta".equals(channel)
                && !"internal".equals(channel)) {
            throw new SecurityException("Channel update tidak diizinkan");
        }
        return new UpdateManifest(packageName, versionName, versionCode, size, sha256,
                apkUrl, object.optString("release_notes", ""), channel);
    }

    static URL trustedManifestUrl(String value) throws Exception {
        URL url = httpsUrl(value);
        if (!isAllowedHost(url.getHost())) {
            throw new SecurityException("Host manifest tidak diizinkan");
        }
        return url;
    }

    private static URL httpsUrl(String value) throws MalformedURLException {
        URL url = new URL(value);
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new MalformedURLException("Update wajib HTTPS");
        }
        return url;
    }

    private static boolean isAllowedHost(String host) {
        // A URL with no host gives null, which maps to the empty string and fails both tests. The
        // leading dot in the suffix accepts subdomains but not names that only end in the same
        // letters.
        String normalized = host == null ? "" : host.toLowerCase(Locale.US);
        return "updates.example".equals(normalized)
                || normalized.endsWith(".updates.example");
    }

    private static String required(JSONObject object, String key) throws JSONException {
        // getString throws when the key is absent, and a whitespace-only value is empty after trim
        // and rejected.
        String value = object.getString(key).trim();
        if (value.isEmpty()) throw new JSONException(key + " kosong");
        return value;
    }
}
