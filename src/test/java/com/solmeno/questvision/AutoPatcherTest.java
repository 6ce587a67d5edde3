/*
 * Tests the mobile update path against a local KimServer serving a copy of the committed update
 * folder. The cases cover the launcher's flow from install permission to the installer intent,
 * manifest refusals, and download refusals for size, digest, signer and an already installed
 * version. start copies the folder, phone sets the installed and downloaded signers, and await
 * polls the main looper until a text begins as expected.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.KimServer;

@RunWith(RobolectricTestRunner.class)
public class AutoPatcherTest {
    /**
     * Temporary folder the server serves; each test gets a fresh copy.
     */
    private Path updates;
    private KimServer server;
    /**
     * Base URL on the server's port, ending in "/".
     */
    private String host;

    /** The committed update folder, its APK urls moved to the stand-in's port. */
    @Before public void start() throws Exception {
        updates = Files.createTempDirectory("updates");
        // Port 0 lets the server choose a free port, read back through port().
        server = new KimServer(0, updates.toFile(), "Gudang", "Ruang");
        host = "https://updates.example:" + server.port() + "/";
        for (File file : new File("stubs/server/updates").listFiles()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Only manifests are rewritten; APK files are copied byte for byte so their digests
            // still match.
            if (file.getName().endsWith(".json")) bytes = new String(bytes, StandardCharsets.UTF_8)
                    .replace("https://updates.example/", host).getBytes(StandardCharsets.UTF_8);
            Files.write(updates.resolve(file.getName()), bytes);
        }
    }

    @After public void stop() { server.stop(); }

    @Test public void launcherFindsUpdateAsksForPermissionThenHandsApkToInstaller() throws Exception {
        Activity launcher = Robolectric.buildActivity(MobileLauncherActivity.class, new Intent()
                .putExtra("update_manifest_url", host + "vision-mobile-update.json")).setup().get();
        View root = launcher.getWindow().getDecorView();
        // The status view is found while it still shows the initial text, because find matches
        // exact text.
        TextView status = find(root, "Menyiapkan pemeriksaan update...");
        // Same signer on both sides, so the signer check passes.
        phone(launcher, "A1", "A1");
        // Advancing the clock lets a delayed first check start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(status, "Update 0.7.0 [stable] tersedia.\nPerbaikan deteksi dan sinkronisasi KIM.");
        View update = find(root, "Update Sekarang");
        assertTrue(update.isEnabled());
        update.performClick();
        // Without install permission the first click only sends the user to the unknown-sources
        // settings screen.
        await(status, "Android perlu izin 'Instal aplikasi tidak dikenal'");
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.solmeno.visionmobile", settings.getDataString());

        shadowOf(launcher.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the server's APK gone, the second click can succeed only by installing the file
        // already downloaded and verified.
        Files.delete(updates.resolve("KIMVisionMobile-28.apk")); // the verified file is reused
        update.performClick();
        Intent install = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is offered through a content URI with a read grant, so the installer can open a
        // file in the app's cache.
        assertEquals("content://com.solmeno.visionmobile.updates/updates/KIMVisionMobile-28.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Switching to beta while the URL still points at the stable manifest must fail the
        // channel check, and the label must still change.
        find(root, "Kanal: Stable").performClick();
        await(status, "Pemeriksaan update gagal: Channel manifest berbeda dari pilihan perangkat");
        assertEquals("Kanal: Beta", find(root, "Kanal: Beta").getText().toString());
    }

    @Test public void manifestRefusals() throws Exception {
        String good = new String(Files.readAllBytes(updates.resolve("vision-mobile-update-beta.json")), "UTF-8");
        UpdateManifest beta = UpdateManifest.parse(good, "com.solmeno.visionmobile");
        assertEquals("beta", beta.channel);
        assertEquals(28, beta.versionCode);
        // Each row swaps one field: schema, package name, non-https URL, lookalike host, sizes 0
        // and one byte past 100 MiB, a short digest, a non-hex digest, an unknown channel.
        String[][] bad = {{"schema", "2"}, {"package_name", "\"com.other\""}, {"url", "\"http://updates.example/a.apk\""},
                {"url", "\"https://xupdates.example/a.apk\""}, {"size", "0"}, {"size", "104857601"},
                {"sha256", "\"abc\""}, {"sha256", "\"" + "g".repeat(64) + "\""}, {"channel", "\"nightly\""}};
        for (String[] change : bad) {
            // Parsing the value inside {"v":...} turns the text into the right JSON type, number
            // or string.
            JSONObject manifest = new JSONObject(good).put(change[0], new JSONObject("{\"v\":" + change[1] + "}").get("v"));
            try {
                UpdateManifest.parse(manifest.toString(), "com.solmeno.visionmobile");
                fail(change[0] + "=" + change[1]);
            } catch (Exception expected) { }
        }
        // A manifest URL must use https and the expected host.
        for (String url : new String[] {"http://updates.example/m.json", "https://evil.example/m.json"}) {
            try {
                UpdateManifest.trustedManifestUrl(url);
                fail(url);
            } catch (Exception expected) { }
        }
    }

    @Test public void downloadRefusesWrongSizeDigestAndSigner() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Each row gives a field, its new value, the downloaded APK's signer and the final
        // message. The sizes 634 and 636 differ from what the server sends. Version code 27 is not
        // newer, so checking alone ends the case.
        String[][] cases = {
                {"sha256", "\"" + "0".repeat(64) + "\"", "A1", "Update dibatalkan: SHA-256 APK tidak cocok"},
                {"size", "634", "A1", "Update dibatalkan: Ukuran server berbeda dari manifest"},
                {"size", "636", "A1", "Update dibatalkan: Ukuran server berbeda dari manifest"},
                {"version_name", "\"0.7.0\"", "B2", "Update dibatalkan: Sertifikat penandatangan APK tidak cocok"},
                {"version_code", "27", "A1", "Versi terbaru sudah terpasang (0.6.0)."}};
        for (String[] c : cases) {
            JSONObject manifest = new JSONObject(new String(Files.readAllBytes(updates.resolve("vision-mobile-update.json")), "UTF-8"));
            Files.write(updates.resolve("m.json"), manifest.put(c[0], new JSONObject("{\"v\":" + c[1] + "}").get("v"))
                    .toString().getBytes(StandardCharsets.UTF_8));
            phone(activity, "A1", c[2]);
            String[] last = {""};
            // The listener keeps only the latest message, which await polls.
            MobileAutoUpdater updater = new MobileAutoUpdater(activity, host + "m.json", "stable",
                    (message, available, busy) -> last[0] = message);
            updater.check();
            // For the version case checking is the last step; the others wait until the update is
            // offered and then download.
            await(() -> last[0], c[3].startsWith("Versi") ? c[3] : "Update 0.7.0 [stable] tersedia.");
            if (!c[3].startsWith("Versi")) {
                updater.updateNow();
                await(() -> last[0], c[3]);
            }
            assertEquals(c[3], last[0]);
            // After each refusal the updates cache must be empty, with no partial or rejected file
            // left behind.
            File[] left = new File(activity.getCacheDir(), "updates").listFiles();
            assertEquals(0, left == null ? 0 : left.length);
            updater.close();
        }
    }

    /** The installed app's signer, and the package info Android would read from the downloaded APK. */
    private static void phone(Activity activity, String installedSigner, String apkSigner) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Edits the installed package's own record, so the updater reads this signer for the
        // running app.
        packages.getInternalMutablePackageInfo("com.solmeno.visionmobile").signatures =
                new Signature[] {new Signature(installedSigner)};
        PackageInfo apk = new PackageInfo();
        apk.packageName = "com.solmeno.visionmobile";
        apk.setLongVersionCode(28);
        apk.applicationInfo = new ApplicationInfo();
        apk.signatures = new Signature[] {new Signature(apkSigner)};
        // Keyed to the ".part.apk" path the download is written to, so the signer check on the new
        // file reads this info.
        packages.setPackageArchiveInfo(
                new File(activity.getCacheDir(), "updates/KIMVisionMobile-28.part.apk").getAbsolutePath(), apk);
    }

    private static void await(TextView status, String expected) throws Exception {
        await(() -> status.getText().toString(), expected);
    }

    private static void await(Supplier<String> text, String expected) throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s; startsWith allows extra text after the expected
        // part.
        for (int i = 0; i < 500 && !text.get().startsWith(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On failure the assertion message shows the text actually reached.
        assertTrue(text.get(), text.get().startsWith(expected));
    }

    private static TextView find(View view, String text) {
        // Exact text match, hidden views included; the first in depth-first order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
