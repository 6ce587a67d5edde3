/*
 * Holds one detection in final fields that only the constructor sets. box keeps the RectF
 * reference the caller passes; MediaIntelligenceActivity fills it in the analysed bitmap's pixels
 * and captions with displayLabel.
 */
package com.solmeno.questvision;

import android.graphics.RectF;

/** One detected object in a frame. distanceMeters is NaN when unknown. */
public final class DetectionItem {
    public final int trackId;
    public final String rawLabel;
    public final String displayLabel;
    public final float score;
    public final float distanceMeters;
    public final RectF box;

    public DetectionItem(int trackId, String rawLabel, String displayLabel, float score,
                         float distanceMeters, RectF box) {
        this.trackId = trackId;
        this.rawLabel = rawLabel;
        this.displayLabel = displayLabel;
        this.score = score;
        this.distanceMeters = distanceMeters;
        this.box = box;
    }
}
