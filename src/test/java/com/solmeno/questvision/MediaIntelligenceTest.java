/*
 * Drives MediaIntelligenceActivity by clicking its pick buttons and answering with document
 * results. Pictures are real PNG and JPEG files drawn with java.awt, and videos are metadata and
 * frames planted in ShadowMediaMetadataRetriever. The test reads the summary line, the captions
 * and the JSONL rows under media_intelligence (assets, detections, keyframes), including cancelled
 * and unreadable picks and a photo turned by EXIF. Colour naming and material hypotheses are also
 * checked directly. Native graphics mode lets bitmaps decode real pixels, and analysis finishes
 * asynchronously, so await polls for its result text.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaIntelligenceTest {
    @Test public void pickedPhotoAndVideoShowCaptionedBoxesAndStoreRows() throws Exception {
        Activity activity = Robolectric.buildActivity(MediaIntelligenceActivity.class).setup().get();
        // A white 240×180 picture with a red 60×60 square at (30, 50) and a blue 50×130 upright
        // bar at (150, 20).
        BufferedImage image = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, 240, 180, 0xFFFFFF);
        fill(image, 30, 50, 60, 60, 0xDC1E1E);
        fill(image, 150, 20, 50, 130, 0x1E3CC8);
        File png = File.createTempFile("foto", ".png");
        ImageIO.write(image, "png", png);

        pick(activity, "Pilih Foto / Screenshot", Uri.fromFile(png), Activity.RESULT_OK);
        String summary = await(activity, "Item ini:");
        // One photo gives two detections in one frame, and the stored totals are then 1 asset and
        // 2 detections.
        assertTrue(summary, summary.startsWith("Item ini: 2 objek dalam 1 bingkai • Tersimpan: 1 aset, 2 deteksi"));
        String captions = text(activity, "1. ");
        // Exactly two caption lines, one per detection.
        assertTrue(captions, captions.split("\n").length == 2 && captions.contains("orang · biru · kain katun")
                && captions.contains("objek · merah · plastik"));
        List<JSONObject> assets = rows(activity, "media_assets.jsonl");
        assertEquals(1, assets.size());
        assertEquals("photo", assets.get(0).getString("source_type"));
        assertEquals(240, assets.get(0).getInt("width_px"));
        List<JSONObject> detections = rows(activity, "media_detections.jsonl");
        assertEquals(2, detections.size());
        String colours = "";
        for (JSONObject row : detections) {
            boolean red = "merah".equals(row.getString("primary_color"));
            colours += row.getString("primary_color") + " ";
            // PNG keeps colours exact, so each hex value must equal its fill; the square is named
            // persegi and the tall bar tegak memanjang.
            assertEquals(red ? "#DC1E1E" : "#1E3CC8", row.getString("primary_color_hex"));
            assertEquals(red ? "persegi" : "tegak memanjang", row.getString("shape"));
            assertTrue(row.toString(), row.getJSONArray("material_hypotheses").length() > 0);
            // With no depth, no width in metres is estimated and the basis text says why.
            assertTrue(row.isNull("estimated_width_m") && row.getString("dimension_basis").contains("kedalaman"));
        }
        assertTrue(colours, colours.contains("merah") && colours.contains("biru"));

        // A cancelled pick returns no data and leaves a cancellation message.
        pick(activity, "Pilih Video", null, Activity.RESULT_CANCELED);
        assertTrue(text(activity, "Pemilihan dibatalkan").length() > 0);
        Uri clip = Uri.fromFile(new File(png.getParent(), "klip.mp4"));
        DataSource source = DataSource.toDataSource(activity, clip);
        // The planted duration is 3,000 ms, and frames sit at 0, 1 and 2 seconds given in
        // microseconds.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        int[] pixels = image.getRGB(0, 0, 240, 180, null, 0, 240);
        for (int i = 0; i < 3; i++) ShadowMediaMetadataRetriever.addFrame(source, i * 1000000L,
                Bitmap.createBitmap(pixels, 240, 180, Bitmap.Config.ARGB_8888));
        pick(activity, "Pilih Video", clip, Activity.RESULT_OK);
        summary = await(activity, "Item ini:");
        // Each of the three frames repeats the photo's two objects, giving 6; stored totals become
        // 2 assets and 2 + 6 = 8 detections.
        assertTrue(summary, summary.startsWith("Item ini: 6 objek dalam 3 bingkai • Tersimpan: 2 aset, 8 deteksi"));
        assertEquals("video", rows(activity, "media_assets.jsonl").get(1).getString("source_type"));
        // Four keyframe rows: the photo's single frame plus the video's three.
        assertEquals(4, rows(activity, "media_keyframes.jsonl").size());
        // A file that does not exist produces a read error and adds no asset or detection rows.
        pick(activity, "Pilih Foto / Screenshot", Uri.fromFile(new File(png.getParent(), "hilang.png")), Activity.RESULT_OK);
        await(activity, "Berkas tidak dapat dibaca");
        assertEquals(2, rows(activity, "media_assets.jsonl").size());
        assertEquals(8, rows(activity, "media_detections.jsonl").size());
    }

    @Test public void photoTurnedByExifIsAnalysedUpright() throws Exception {
        Activity activity = Robolectric.buildActivity(MediaIntelligenceActivity.class).setup().get();
        // Stored 360x240 with a lying red box; EXIF orientation 6 stands the picture and the box up.
        BufferedImage image = new BufferedImage(360, 240, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, 360, 240, 0xFFFFFF);
        // The red box is 200 wide and 60 tall as stored; after the quarter turn it is 60 wide and
        // 200 tall.
        fill(image, 100, 20, 200, 60, 0xDC1E1E);
        File jpg = File.createTempFile("foto", ".jpg");
        ImageIO.write(image, "jpg", jpg);
        ExifInterface exif = new ExifInterface(jpg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        pick(activity, "Pilih Foto / Screenshot", Uri.fromFile(jpg), Activity.RESULT_OK);
        await(activity, "Item ini:");
        JSONObject asset = rows(activity, "media_assets.jsonl").get(0);
        // Orientation 6 swaps the stored 360×240 to 240 wide and 360 tall.
        assertEquals(Arrays.asList(240, 360), Arrays.asList(asset.getInt("width_px"), asset.getInt("height_px")));
        assertEquals("tegak memanjang", rows(activity, "media_detections.jsonl").get(0).getString("shape"));
    }

    @Test public void coloursAreNamedInIndonesianAndMaterialsCappedAtThree() {
        Object[][] colours = {{Color.rgb(220, 30, 30), "merah"}, {Color.rgb(30, 60, 200), "biru"},
                {Color.rgb(40, 170, 60), "hijau"}, {Color.rgb(240, 220, 40), "kuning"},
                {Color.rgb(120, 70, 20), "cokelat"}, {Color.WHITE, "putih"}, {Color.BLACK, "hitam"},
                {Color.rgb(128, 128, 128), "abu-abu"}};
        for (Object[] c : colours) {
            int[] pixels = new int[64];
            Arrays.fill(pixels, (Integer) c[0]);
            Bitmap bitmap = Bitmap.createBitmap(pixels, 8, 8, Bitmap.Config.ARGB_8888);
            // A uniform 8×8 bitmap with a box over all of it leaves only that one colour to name.
            VisualObjectProfile profile = VisualObjectProfile.analyze(bitmap, new RectF(0, 0, 8, 8), "object");
            assertEquals(c[1], profile.primaryColorName);
            // Alpha is masked off before formatting, so Color.rgb(220, 30, 30) = 0xFFDC1E1E gives
            // #DC1E1E in upper case.
            assertEquals(String.format("#%06X", (Integer) c[0] & 0xFFFFFF), profile.primaryColorHex);
        }
        String[][] cases = {{"object", "merah", "plastik"}, {"object", "cokelat", "kayu"},
                {"person", "abu-abu", "kain katun"}, {"Food", "putih", "bahan pangan"}, {"Plant", "hitam", "jaringan tumbuhan"}};
        for (String[] c : cases) {
            // Each case must give three hypotheses, led by the expected material, with confidence
            // never rising down the list.
            List<MaterialHypothesisEngine.Hypothesis> list = MaterialHypothesisEngine.hypothesize(c[0], c[1]);
            assertEquals(3, list.size());
            assertEquals(c[2], list.get(0).material);
            for (int i = 1; i < 3; i++) assertTrue(list.get(i - 1).confidence >= list.get(i).confidence);
        }
        // An unknown colour with Food yields only two hypotheses.
        assertEquals(2, MaterialHypothesisEngine.hypothesize("Food", "tidak diketahui").size());
    }

    private static void fill(BufferedImage image, int x, int y, int w, int h, int rgb) {
        // Fills the half-open ranges x..x+w-1 and y..y+h-1.
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) image.setRGB(i, j, rgb);
    }

    private static void pick(Activity activity, String button, Uri uri, int result) {
        EntryScreensTest.find(activity.getWindow().getDecorView(), button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals(button.contains("Video") ? "video/*" : "image/*", started.intent.getType());
        // A null uri means no data intent is returned, as with a cancelled pick.
        shadowOf(activity).receiveResult(started.intent, result, uri == null ? null : new Intent().setData(uri));
    }

    private static String await(Activity activity, String prefix) throws InterruptedException {
        // Waits up to 1,000 rounds of 10 ms, about 10 seconds, idling the main looper so posted
        // results appear.
        for (int i = 0; i < 1000 && EntryScreensTest.find(activity.getWindow().getDecorView(), prefix) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return text(activity, prefix);
    }

    private static String text(Activity activity, String prefix) {
        View view = EntryScreensTest.find(activity.getWindow().getDecorView(), prefix);
        // The failure message names the prefix that never appeared.
        assertTrue("tidak ada teks " + prefix, view != null);
        return ((TextView) view).getText().toString();
    }

    private static List<JSONObject> rows(Activity activity, String name) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        File file = new File(activity.getFilesDir(), "media_intelligence/" + name);
        // A missing file yields an empty list rather than an error; every line must parse as one
        // JSON object.
        if (file.isFile()) for (String line : Files.readAllLines(file.toPath())) rows.add(new JSONObject(line));
        return rows;
    }
}
