/*
 * Robolectric tests drive VisionSyncActivity against a local KimServer stub. The main test enrolls
 * with a wrong code and then the right one, records observations and media through
 * ObjectKnowledgeStore and LocalMediaIntelligenceStore, syncs, and checks the status line, the
 * outbox folder and what the server received. Other tests cover server URL normalization, refusing
 * incomplete enrollment responses, byte-identical metadata zips, and keeping a batch when the ACK
 * names another digest. The view and await helpers find widgets by position in the layout tree and
 * poll the main looper until the status line shows an expected prefix.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.KimServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private KimServer server;

    @Before public void start() throws Exception {
        // Port 0 lets the server pick a free port, which the tests read back through
        // server.port(). The site and room strings reappear in the status text and the zip. KODE-1
        // is the code that enrolls.
        server = new KimServer(0, new File("stubs/server/updates"), "Gudang Utama", "Ruang A1", "KODE-1");
        // Gives the simulated device a fixed ANDROID_ID before any activity is created.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After public void stop() { server.stop(); }

    @Test public void enrollsThenSyncsObservationsAndMediaThroughScreen() throws Exception {
        Activity screen = Robolectric.setupActivity(VisionSyncActivity.class);
        // The tests treat index 6 as the status line, 2 as the URL field, 3 as the code field, and
        // 4 and 5 as the enroll and sync buttons; sync stays disabled until enrollment.
        assertEquals("Belum terhubung ke database KIM", view(screen, 6).getText().toString());
        assertFalse(view(screen, 5).isEnabled());
        view(screen, 2).setText("https://localhost:" + server.port() + "/");
        view(screen, 3).setText("KODE-X");
        // The stub server answers the unknown code with HTTP 403, and that response is shown in
        // the status line.
        await(screen, 4, "Enrollment gagal: HTTP 403: Kode enrollment tidak valid");
        view(screen, 3).setText("KODE-1");
        await(screen, 4, "Terhubung: Gudang Utama / Ruang A1");
        // After a successful enrollment the code field is cleared and both input fields are
        // locked.
        assertEquals("", view(screen, 3).getText().toString());
        assertFalse(view(screen, 2).isEnabled() || view(screen, 3).isEnabled());
        await(screen, 5, "Belum ada observasi atau media");

        ObjectKnowledgeStore knowledge = new ObjectKnowledgeStore(app, false);
        // The same detection is recorded twice, first confirmed and then relabelled as mug, so the
        // batch must carry both the benar verdict and the mug user label.
        DetectionItem cup = new DetectionItem(3, "object", "gelas", 0.8f, Float.NaN, new RectF(10, 10, 30, 40));
        knowledge.recordObservation(cup, "benar", "gelas");
        knowledge.recordObservation(cup, "ubah", "mug");
        LocalMediaIntelligenceStore media = new LocalMediaIntelligenceStore(app);
        // A 64x48 asset with one frame holding the same detection and a profile analysed from a
        // blank bitmap; the server later holds an edge result for job-1 with a shape field.
        String asset = media.register(Uri.parse("content://media/1"), "photo", "image/png", 64, 48, 0);
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        media.recordFrame(asset, 0, 0, "manual", frame, Collections.singletonList(cup),
                Collections.singletonList(VisualObjectProfile.analyze(frame, cup.box, cup.rawLabel)));
        // The first sync must report one inventory batch, one media ACK and batch-1 as the last
        // ACK.
        String done = await(screen, 5, "Sinkronisasi selesai: 1 batch inventaris, 1 media ACK\nACK terakhir: batch batch-1");
        File outbox = new File(app.getFilesDir(), "vision_sync_outbox");
        // A matching ACK must leave no zip in the outbox.
        assertEquals(0, outbox.listFiles((dir, name) -> name.endsWith(".zip")).length);
        assertEquals(1, server.batches.size());
        String zip = unzip(server.batches.values().iterator().next());
        // unzip joins entries in order, so startsWith proves that canonical_context.json is the
        // first entry.
        assertTrue(zip, zip.startsWith("canonical_context.json={\"schema\":1,\"site_id\":\"site-1\",\"site_name\":\"Gudang Utama\""));
        assertTrue(zip, zip.contains("\nobservations.jsonl=") && zip.contains("\"verdict\":\"benar\"")
                && zip.contains("\"user_label\":\"mug\"") && zip.contains("\"room_name\":\"Ruang A1\""));
        assertTrue(server.edgeResults.get("job-1").contains("\"shape\":\"tegak memanjang\""));

        // A second sync must print the same text with the media count changed from 1 to 0, while
        // the server still holds only one batch.
        assertEquals(done.replace(" 1 media", " 0 media"), await(screen, 5, "Sinkronisasi selesai"));
        assertEquals(1, server.batches.size());

        // A new activity must restore the saved state: site and room, last ACK, the URL without
        // its trailing slash, and an enabled sync button.
        Activity again = Robolectric.setupActivity(VisionSyncActivity.class);
        assertTrue(view(again, 6).getText().toString().startsWith("Gudang Utama / Ruang A1\nACK terakhir"));
        assertEquals("https://localhost:" + server.port(), view(again, 2).getText().toString());
        assertTrue(view(again, 5).isEnabled());
    }

    @Test public void serverUrlRules() throws Exception {
        // Surrounding spaces and the trailing slash are trimmed.
        assertEquals("https://kim.example:8443/api", VisionSyncProtocol.normalizeServerUrl(" https://kim.example:8443/api/ "));
        // A base ending in a slash and a path starting with one are joined with a single slash.
        assertEquals("https://kim.example/api/vision/v1/enroll",
                VisionSyncProtocol.endpoint("https://kim.example/", "/api/vision/v1/enroll").toString());
        // Each address must be rejected: empty, plain http, no scheme, no host, and an empty host
        // before a path.
        for (String bad : new String[] {"", "http://kim.example", "kim.example", "https://", "https:///x"}) {
            try {
                VisionSyncProtocol.normalizeServerUrl(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("Alamat server KIM"));
            }
        }
    }

    @Test public void enrollmentWithoutDeviceCredentialsSavesNothing() throws Exception {
        VisionCredentialStore credentials = new VisionCredentialStore(app);
        // Each pass drops one of the two required keys. save must throw SecurityException and
        // leave no credentials and no server URL behind.
        for (String missing : new String[] {"device_id", "device_token"}) {
            JSONObject response = new JSONObject().put("device_id", "dev-1").put("device_token", "t")
                    .put("site_name", "Gudang");
            response.remove(missing);
            try {
                credentials.save("https://kim.example", response);
                fail(missing);
            } catch (SecurityException expected) { }
            assertNull(credentials.load());
            assertEquals("", credentials.serverUrl());
        }
    }

    @Test public void zipIsStableAndBatchStaysWhenAckNamesAnotherDigest() throws Exception {
        Activity screen = Robolectric.setupActivity(VisionSyncActivity.class);
        view(screen, 2).setText("https://localhost:" + server.port());
        view(screen, 3).setText("KODE-1");
        await(screen, 4, "Terhubung");
        ObjectKnowledgeStore knowledge = new ObjectKnowledgeStore(app, false);
        knowledge.recordObservation(new DetectionItem(1, "person", "orang", 0.9f, Float.NaN, new RectF(0, 0, 5, 9)), "salah", "patung");
        ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
        // Two writes taken more than two seconds apart must give identical bytes.
        knowledge.writeMetadataSyncZip(first);
        Thread.sleep(2100); // a zip with clock times would differ now
        knowledge.writeMetadataSyncZip(second);
        assertTrue(Arrays.equals(first.toByteArray(), second.toByteArray()));
        // Replaces the batch endpoint with one that commits but reports a source_sha256 that
        // differs from the uploaded zip's digest.
        server.http.removeContext("/api/vision/v1/batches");
        server.http.createContext("/api/vision/v1/batches", exchange -> KimServer.send(exchange, 200,
                "{\"ack\": {\"committed\": true, \"source_sha256\": \"" + "0".repeat(64) + "\", \"batch_id\": \"b\"}}"));
        await(screen, 5, "Sinkronisasi tertahan; outbox tetap aman: ACK server tidak cocok");
        File[] kept = new File(app.getFilesDir(), "vision_sync_outbox").listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, kept.length);
        // The kept batch is named by its own SHA-256, and the next line checks that its bytes
        // equal the earlier stable zip.
        assertEquals(VisionSyncProtocol.sha256(kept[0]) + ".zip", kept[0].getName());
        assertTrue(Arrays.equals(first.toByteArray(), java.nio.file.Files.readAllBytes(kept[0].toPath())));
        // A mismatched ACK is not stored as the last ACK.
        assertTrue(new VisionCredentialStore(app).lastAckSummary().startsWith("Belum ada ACK"));
    }

    /**
     * Walks from content to its first child, then that child's first child, then the child at
     * index; any change to this layout shape breaks every test.
     */
    private static TextView view(Activity screen, int index) {
        ViewGroup scroll = screen.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getChildAt(index);
    }

    /** Clicks the button at index and waits until the status starts with expected. */
    private static String await(Activity screen, int button, String expected) throws Exception {
        view(screen, button).performClick();
        String status = "";
        // Up to 600 rounds of 20 ms, about 12 seconds plus idle time. Idling the main looper runs
        // the UI updates that were posted to it.
        for (int i = 0; i < 600 && !status.startsWith(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            status = view(screen, 6).getText().toString();
        }
        assertTrue(status, status.startsWith(expected));
        return status;
    }

    private static String unzip(byte[] bytes) throws Exception {
        StringBuilder text = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            // Produces one "name=content" line per entry, with no newline before the first, so a
            // single-entry zip gives exactly "name=content".
            for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                text.append(text.length() == 0 ? "" : "\n").append(entry.getName()).append('=')
                        .append(new String(zip.readAllBytes(), "UTF-8"));
            }
        }
        return text.toString();
    }
}
