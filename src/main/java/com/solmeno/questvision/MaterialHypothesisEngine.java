/*
 * Produces a short ranked list of material guesses for one detected object. hypothesize picks a
 * fixed base list by substring of the lower-cased label and asks colorCue to map the exact colour
 * name to one material. It merges that cue into the list, sorts by confidence and keeps the top
 * three. Confidences are fixed constants plus a colour bonus and are not rescaled.
 */
package com.solmeno.questvision;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Material guesses from the detector label and the dominant colour. Only assumptions: nothing in a
 * 2D picture proves a material, so every result still needs a physical check.
 */
public final class MaterialHypothesisEngine {
    /**
     * A material name, its broader family and the weight hypothesize sorts by.
     */
    public static final class Hypothesis {
        public final String material;
        public final String family;
        public final float confidence;

        Hypothesis(String material, String family, float confidence) {
            this.material = material; this.family = family; this.confidence = confidence;
        }
    }

    private MaterialHypothesisEngine() { }

    /** At most three hypotheses, the most likely first. */
    public static List<Hypothesis> hypothesize(String label, String colorName) {
        // A null label becomes empty and so falls to the generic four-material list; branches are
        // tested in order, so a label with both person and food takes the textile list.
        String l = label == null ? "" : label.toLowerCase(Locale.ROOT);
        List<Hypothesis> all = new ArrayList<>();
        if (l.contains("person") || l.contains("fashion")) {
            all.add(new Hypothesis("kain katun", "tekstil", 0.45f));
            all.add(new Hypothesis("kain sintetis", "tekstil", 0.35f));
            all.add(new Hypothesis("kulit", "kulit", 0.2f));
        } else if (l.contains("food")) {
            all.add(new Hypothesis("bahan pangan", "organik", 0.5f));
            all.add(new Hypothesis("kemasan plastik", "polimer", 0.25f));
        } else if (l.contains("plant")) {
            all.add(new Hypothesis("jaringan tumbuhan", "organik", 0.55f));
            all.add(new Hypothesis("pot keramik", "keramik", 0.2f));
        } else {
            all.add(new Hypothesis("plastik", "polimer", 0.35f));
            all.add(new Hypothesis("logam", "logam", 0.25f));
            all.add(new Hypothesis("kayu", "kayu", 0.2f));
            all.add(new Hypothesis("karton", "selulosa", 0.15f));
        }
        Hypothesis cue = colorCue(colorName);
        if (cue != null) {
            // A colour that fits a listed material raises it; otherwise the colour's material joins.
            int at = -1;
            for (int i = 0; i < all.size(); i++) if (all.get(i).material.equals(cue.material)) at = i;
            // A matching cue adds 0.2 to the listed confidence rather than using its own 0.3: a
            // generic label with abu-abu turns logam 0.25 into 0.45, which then ranks first.
            if (at >= 0) all.set(at, new Hypothesis(cue.material, cue.family, all.get(at).confidence + 0.2f));
            else all.add(cue);
        }
        // The sort is stable, so ties keep insertion order; a person label with hitam adds karet
        // 0.3, pushing kulit 0.2 out of the top three.
        all.sort((a, b) -> Float.compare(b.confidence, a.confidence));
        return new ArrayList<>(all.subList(0, Math.min(3, all.size())));
    }

    private static Hypothesis colorCue(String colorName) {
        if (colorName == null) return null;
        switch (colorName) {
            case "abu-abu": return new Hypothesis("logam", "logam", 0.3f);
            case "cokelat": return new Hypothesis("kayu", "kayu", 0.3f);
            case "putih": return new Hypothesis("keramik", "keramik", 0.3f);
            case "hitam": return new Hypothesis("karet", "elastomer", 0.3f);
            case "merah": case "oranye": case "kuning": case "hijau": case "toska": case "biru":
            case "ungu": case "merah muda": return new Hypothesis("plastik", "polimer", 0.3f);
            default: return null;
        }
    }
}
