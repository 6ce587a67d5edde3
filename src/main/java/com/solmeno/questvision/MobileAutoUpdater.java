/*
 * Checks a per-channel update manifest over HTTPS, downloads the APK it names into the cache, and
 * passes it to the Android installer only after its size, SHA-256, package, version and signer
 * checks pass. check() runs on a single background executor, parses the manifest and stores it in
 * available; updateNow() reuses that manifest to download and verify, keeps the result in
 * verifiedApk, then asks for installation on the main thread. A shared busy flag keeps the two
 * operations from overlapping, and status messages reach the Listener through the main-thread
 * handler unless close() has run or the activity is finishing.
 */
package com.solmeno.questvision;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

final class MobileAutoUpdater {
    static final String STABLE_MANIFEST =
            "https://updates.example/vision-mobile-update.json";
    static final String BETA_MANIFEST =
            "https://updates.example/vision-mobile-update-beta.json";
    static final String INTERNAL_MANIFEST =
            "https://updates.example/vision-mobile-update-internal.json";

    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /**
     * Called on the main thread; available tells the UI whether an update can be started, busy
     * whether a check or download is still running.
     */
    interface Listener { void onUpdateStatus(String message, boolean available, boolean busy); }

    private final Activity activity;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs manifest checks and downloads one after another, never in
     * parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by check() and updateNow() with compareAndSet, so a second call made while one is
     * running returns at once instead of queueing.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final URL manifestUrl;
    private final String expectedChannel;
    /**
     * These fields are written on the worker thread and read on the main thread, hence volatile.
     */
    private volatile boolean closed;
    private volatile UpdateManifest available;
    private volatile File verifiedApk;

    MobileAutoUpdater(Activity activity, String manifestUrlOverride, Listener listener)
            throws Exception {
        this(activity, manifestUrlOverride, "stable", listener);
    }

    MobileAutoUpdater(Activity activity, String manifestUrlOverride, String channel,
            Listener listener) throws Exception {
        this.activity = activity;
        this.listener = listener;
        this.expectedChannel = normalizeChannel(channel);
        // The override is used only in debug builds and only when it is non-blank; otherwise the
        // URL follows the normalized channel, and either choice still goes through
        // UpdateManifest.trustedManifestUrl.
        String selected = BuildConfig.DEBUG
                && manifestUrlOverride != null
                && !manifestUrlOverride.trim().isEmpty()
                ? manifestUrlOverride.trim()
                : manifestUrlForChannel(expectedChannel);
        this.manifestUrl = UpdateManifest.trustedManifestUrl(selected);
    }

    static String manifestUrlForChannel(String channel) {
        switch (normalizeChannel(channel)) {
            case "beta": return BETA_MANIFEST;
            case "internal": return INTERNAL_MANIFEST;
            default: return STABLE_MANIFEST;
        }
    }

    /**
     * Trims and lowercases, then keeps only "beta" or "internal": " Beta " becomes "beta", while
     * null, "" or "nightly" all become "stable".
     */
    private static String normalizeChannel(String channel) {
        String value = channel == null ? "stable" : channel.trim().toLowerCase(Locale.US);
        return "beta".equals(value) || "internal".equals(value) ? value : "stable";
    }

    void check() {
        if (!busy.compareAndSet(false, true)) return;
        post("Memeriksa update aman...", false, true);
        executor.execute(() -> {
            try {
                String body = readSmallHttps(manifestUrl);
                UpdateManifest manifest = UpdateManifest.parse(
                        body, "com.solmeno.visionmobile");
                // A manifest for another channel is rejected even when it parses, and the
                // exception is reported through the catch below like any other failure.
                if (!expectedChannel.equals(manifest.channel)) {
                    throw new SecurityException(
                            "Channel manifest berbeda dari pilihan perangkat");
                }
                // Version codes at or below 27 count as nothing to install, so both cached fields
                // are cleared and the UI hides the update action.
                if (manifest.versionCode <= 27L) {
                    available = null;
                    verifiedApk = null;
                    post("Versi terbaru sudah terpasang (0.6.0).",
                            false, false);
                } else {
                    available = manifest;
                    // A newer manifest drops any APK verified earlier, so updateNow() downloads
                    // again for it.
                    verifiedApk = null;
                    String notes = manifest.releaseNotes.isEmpty()
                            ? "" : "\n" + manifest.releaseNotes;
                    post("Update " + manifest.versionName + " ["
                            + manifest.channel + "] tersedia." + notes,
                            true, false);
                }
            } catch (Exception error) {
                post("Pemeriksaan update gagal: " + concise(error)
                        + "\nMesin deteksi tetap dapat digunakan.", false, false);
            } finally {
                // Released in finally so a failed check does not block later check() or
                // updateNow() calls.
                busy.set(false);
            }
        });
    }

    void updateNow() {
        UpdateManifest manifest = available;
        // Does nothing until a check has found an update, or while another operation holds busy.
        if (manifest == null || !busy.compareAndSet(false, true)) return;
        File readyApk = verifiedApk;
        // An APK already verified in this session is installed again without downloading; busy is
        // released first because no background work follows.
        if (readyApk != null && readyApk.isFile()) {
            busy.set(false);
            requestSystemInstall(readyApk);
            return;
        }
        post("Mengunduh update " + manifest.versionName + "...", true, true);
        executor.execute(() -> {
            try {
                File apk = downloadAndVerify(manifest);
                verifiedApk = apk;
                post("Update terverifikasi. Membuka installer Android...", true, false);
                // Installation is started from the main thread because it launches an activity.
                mainHandler.post(() -> requestSystemInstall(apk));
            } catch (Exception error) {
                post("Update dibatalkan: " + concise(error), true, false);
            } finally {
                busy.set(false);
            }
        });
    }

    /**
     * Re-announces a verified APK after the user returns, for example from the unknown-sources
     * settings screen opened by requestSystemInstall.
     */
    void onResume() {
        File readyApk = verifiedApk;
        if (readyApk != null && readyApk.isFile() && available != null) {
            post("Update sudah terverifikasi. Tekan Update Sekarang untuk melanjutkan.",
                    true, false);
        }
    }

    void close() {
        closed = true;
        // shutdownNow interrupts the running task; the closed flag also stops any queued post or
        // install from reaching the UI.
        executor.shutdownNow();
    }

    private File downloadAndVerify(UpdateManifest manifest) throws Exception {
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Folder update tidak dapat dibuat");
        }
        // The download goes to a .part file and is renamed only after every check passes, so a
        // file with the final name has always been verified.
        File temporary = new File(directory,
                "KIMVisionMobile-" + manifest.versionCode + ".part.apk");
        File finalFile = new File(directory,
                "KIMVisionMobile-" + manifest.versionCode + ".apk");
        if (temporary.exists() && !temporary.delete()) {
            throw new IllegalStateException("File sementara terkunci");
        }
        HttpsURLConnection connection = open(manifest.apkUrl);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long received = 0L;
        try {
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new IllegalStateException("Server APK HTTP " + status);
            }
            // getContentLengthLong returns -1 when the server gives no length, which skips this
            // early check and leaves the size to the streaming checks.
            long advertised = connection.getContentLengthLong();
            if (advertised >= 0L && advertised != manifest.size) {
                throw new SecurityException("Ukuran server berbeda dari manifest");
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    received += read;
                    // Stops as soon as the stream passes the manifest size: with size 1000, a read
                    // that brings received to 1001 aborts before those bytes are written.
                    if (received > manifest.size) {
                        throw new SecurityException("APK melebihi ukuran manifest");
                    }
                    output.write(buffer, 0, read);
                    // The digest covers exactly the bytes written to disk.
                    digest.update(buffer, 0, read);
                }
                // Flushes the file to storage before it is hashed-compared, parsed by
                // PackageManager and renamed.
                output.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }
        String actualSha = hex(digest.digest());
        if (received != manifest.size) failDelete(temporary, "Ukuran APK tidak cocok");
        // The comparison is exact, so the manifest digest must use the same uppercase hex that
        // hex() produces.
        if (!manifest.sha256.equals(actualSha)) failDelete(temporary, "SHA-256 APK tidak cocok");
        verifyPackageAndSigner(temporary, manifest);
        if (finalFile.exists() && !finalFile.delete()) {
            failDelete(temporary, "Update lama terkunci");
        }
        if (!temporary.renameTo(finalFile)) {
            failDelete(temporary, "Finalisasi update gagal");
        }
        return finalFile;
    }

    // Rejects the APK unless its package, version and signing certificates match the installed app.
    private void verifyPackageAndSigner(File apk, UpdateManifest manifest) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        int flags = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;
        PackageInfo installed = packageManager.getPackageInfo("com.solmeno.visionmobile", flags);
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null || archive.applicationInfo == null) {
            failDelete(apk, "APK tidak dapat dibaca Android");
        }
        if (!manifest.packageName.equals(archive.packageName)) {
            failDelete(apk, "Package APK tidak cocok");
        }
        long archiveVersion = archive.getLongVersionCode();
        // The archive must carry the manifest's version and also exceed 27, so a manifest cannot
        // point at an older build.
        if (archiveVersion != manifest.versionCode || archiveVersion <= 27L) {
            failDelete(apk, "Versi APK tidak cocok");
        }
        Set<String> installedSigners = signerHashes(installed);
        Set<String> archiveSigners = signerHashes(archive);
        // Set equality ignores order; an empty installed set is rejected so that two empty sets
        // cannot match.
        if (installedSigners.isEmpty() || !installedSigners.equals(archiveSigners)) {
            failDelete(apk, "Sertifikat penandatangan APK tidak cocok");
        }
    }

    private static Set<String> signerHashes(PackageInfo info) throws Exception {
        // signingInfo is used when present, with the older signatures array as the fallback when
        // it is null or empty.
        Signature[] signatures = info.signingInfo == null
                ? info.signatures
                : info.signingInfo.getApkContentsSigners();
        if (signatures == null || signatures.length == 0) signatures = info.signatures;
        Set<String> result = new HashSet<>();
        for (Signature signature : signatures) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            result.add(hex(digest.digest(signature.toByteArray())));
        }
        return result;
    }

    private void requestSystemInstall(File apk) {
        if (closed || activity.isFinishing()) return;
        // Without the unknown-sources permission the settings screen for this package opens
        // instead; the verified APK stays cached so the next updateNow() installs it without
        // downloading.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            post("Android perlu izin 'Instal aplikasi tidak dikenal' satu kali. "
                    + "Aktifkan izin, kembali, lalu tekan Update Sekarang.", true, false);
            Intent source = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:com.solmeno.visionmobile"));
            activity.startActivity(source);
            return;
        }
        // The authority string must match a FileProvider declared in the app manifest, and the
        // read grant lets the installer open the content URI.
        Uri uri = FileProvider.getUriForFile(
                activity, "com.solmeno.visionmobile.updates", apk);
        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        install.setData(uri);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
    }

    private static String readSmallHttps(URL url) throws Exception {
        HttpsURLConnection connection = open(url);
        try {
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                throw new IllegalStateException("Server manifest HTTP " + status);
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 64 KiB: after 63,000 bytes, a 4,096-byte read would reach
                    // 67,096, which exceeds 65,536 and throws.
                    if (output.size() + read > MAX_MANIFEST_BYTES) {
                        throw new SecurityException("Manifest terlalu besar");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpsURLConnection open(URL url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // With redirects off, a 3xx response fails the HTTP_OK check instead of being followed to
        // another host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
        connection.setRequestProperty("User-Agent", "KIMVisionMobile/0.6.0");
        return connection;
    }

    /**
     * The closed and finishing checks run when the message is delivered, not when it is queued, so
     * messages from a worker that outlives the activity are dropped.
     */
    private void post(String message, boolean hasUpdate, boolean active) {
        mainHandler.post(() -> {
            if (!closed && !activity.isFinishing()) {
                listener.onUpdateStatus(message, hasUpdate, active);
            }
        });
    }

    /**
     * Always throws, which lets callers treat each failDelete call as the end of the method.
     */
    private static void failDelete(File file, String message) throws SecurityException {
        if (file.exists()) file.delete();
        throw new SecurityException(message);
    }

    private static String concise(Throwable error) {
        String message = error.getMessage();
        // An exception with a null or blank message is shown by its simple class name.
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName() : message;
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        // Each byte becomes two uppercase hex digits, negatives included: 10 gives "0A" and -1
        // gives "FF".
        for (byte value : bytes) result.append(String.format(Locale.US, "%02X", value));
        return result.toString();
    }
}
