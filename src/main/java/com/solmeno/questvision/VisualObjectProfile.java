/*
 * Describes one detected box in a 2D bitmap by sampling its pixels and bucketing them by colour
 * name. It reports the most common colour with its average RGB as hex, a shape from the box's
 * aspect ratio, and readable feature strings. Material hypotheses come from
 * MaterialHypothesisEngine using the label and dominant colour name. Physical size is always NaN,
 * and instances come only from analyze.
 */
package com.solmeno.questvision;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** What a 2D picture shows of one detected object: colour, shape, features and material guesses. */
public final class VisualObjectProfile {
    public final String primaryColorName;
    public final String primaryColorHex;
    public final String shape;
    public final List<String> visibleFeatures;
    public final List<MaterialHypothesisEngine.Hypothesis> materialHypotheses;
    /** NaN: a photo or video frame has no depth, so no physical size. */
    public final float estimatedWidthM = Float.NaN;
    public final float estimatedHeightM = Float.NaN;
    public final String dimensionBasis =
            "Tanpa data kedalaman: ukuran fisik tidak dapat diperkirakan dari gambar 2D";

    private VisualObjectProfile(String colorName, String colorHex, String shape, List<String> features,
                                List<MaterialHypothesisEngine.Hypothesis> materials) {
        primaryColorName = colorName; primaryColorHex = colorHex; this.shape = shape;
        visibleFeatures = features; materialHypotheses = materials;
    }

    /** Profiles the box's pixels (sampled on a grid of at most 64 x 64) in the given bitmap. */
    public static VisualObjectProfile analyze(Bitmap bitmap, RectF box, String label) {
        // Clamps the box to the bitmap; left and top are truncated and right and bottom rounded
        // up, so partly covered edge pixels are sampled.
        int left = Math.max(0, (int) box.left), top = Math.max(0, (int) box.top);
        int right = Math.min(bitmap.getWidth(), (int) Math.ceil(box.right));
        int bottom = Math.min(bitmap.getHeight(), (int) Math.ceil(box.bottom));
        // Stride is the longer side divided by 64, at least 1. For a 640 x 200 box the step is 10,
        // giving 64 by 20 samples. Any box under 128 pixels on both sides uses every pixel.
        int step = Math.max(1, Math.max(right - left, bottom - top) / 64);
        // Summing the channels per name lets the dominant colour's average RGB be computed later
        // without a second pass.
        Map<String, long[]> byName = new HashMap<>(); // name -> {count, r, g, b}
        int samples = 0;
        for (int y = top; y < bottom; y += step) {
            for (int x = left; x < right; x += step) {
                int pixel = bitmap.getPixel(x, y);
                long[] sum = byName.computeIfAbsent(colorName(pixel), k -> new long[4]);
                sum[0]++; sum[1] += Color.red(pixel); sum[2] += Color.green(pixel); sum[3] += Color.blue(pixel);
                samples++;
            }
        }
        // One pass tracks the top two buckets; a new leader pushes the old one to second. With
        // counts 5, 9 and 7 in map order, the 9 becomes best with 5 second, then 7 replaces 5 as
        // second.
        String name = "tidak diketahui"; long[] best = null; String second = null; long secondCount = 0;
        for (Map.Entry<String, long[]> entry : byName.entrySet()) {
            long count = entry.getValue()[0];
            if (best == null || count > best[0]) {
                if (best != null) { second = name; secondCount = best[0]; }
                name = entry.getKey(); best = entry.getValue();
            } else if (count > secondCount) { second = entry.getKey(); secondCount = count; }
        }
        // Average RGB of the pixels in the dominant bucket only; "#000000" when the clamped box
        // held no pixels.
        String hex = best == null ? "#000000" : String.format(Locale.ROOT, "#%02X%02X%02X",
                best[1] / best[0], best[2] / best[0], best[3] / best[0]);

        // Height is floored at 1 to avoid dividing by zero. A 50 x 100 box gives 0.5, "tegak
        // memanjang"; 100 x 100 gives 1.0, "persegi".
        float ratio = box.width() / Math.max(1f, box.height());
        String shape = ratio < 0.8f ? "tegak memanjang" : ratio > 1.25f ? "mendatar memanjang" : "persegi";
        List<String> features = new ArrayList<>();
        // Integer percent of all samples, e.g. 300 of 400 gives 75.
        if (best != null) features.add("warna dominan " + name + " (" + (100 * best[0] / samples) + "%)");
        // The second colour is listed only when it covers at least 15% of the samples.
        if (second != null && secondCount * 100 >= 15L * samples) features.add("warna kedua " + second);
        features.add(String.format(Locale.ROOT, "rasio lebar:tinggi %.2f", ratio));
        // Uses the unclamped box against the whole bitmap area, rounded to a whole percent.
        features.add("menempati " + Math.round(100f * box.width() * box.height()
                / (bitmap.getWidth() * bitmap.getHeight())) + "% bingkai");
        return new VisualObjectProfile(name, hex, shape, features,
                MaterialHypothesisEngine.hypothesize(label, name));
    }

    /** Indonesian name of a colour, from its hue, saturation and brightness. */
    static String colorName(int color) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        float h = hsv[0], s = hsv[1], v = hsv[2];
        // Darkness is tested first and low saturation next, so black, white and grey never receive
        // a hue name.
        if (v < 0.2f) return "hitam";
        if (s < 0.15f) return v > 0.85f ? "putih" : "abu-abu";
        if (h < 15 || h >= 345) return "merah";
        // Hue is in degrees, 0 to 360. The 15 to 45 band splits by brightness, so a dark orange is
        // named brown.
        if (h < 45) return v < 0.6f ? "cokelat" : "oranye";
        if (h < 70) return "kuning";
        if (h < 165) return "hijau";
        if (h < 195) return "toska";
        if (h < 255) return "biru";
        if (h < 290) return "ungu";
        return "merah muda";
    }
}
