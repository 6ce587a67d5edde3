/* Stand-in for ML Kit object detection (not served): a plain detector. */
package com.google.mlkit.vision.objects;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds regions that differ from the image's border colour on a coarse grid and joins touching
 * cells into boxes. Tall boxes are "person", others "object"; the confidence is the share of the
 * box's cells that differ. Stream mode gives a box the tracking id of the previous frame's box it
 * overlaps most. Runs on the calling thread; the result is a completed Task.
 */
final class GridObjectDetector implements ObjectDetector {
    /** A sample differs from the border colour when its summed RGB difference exceeds this. */
    private static final int COLOUR_DISTANCE = 60;
    private static final int MAX_OBJECTS = 5;

    private final ObjectDetectorOptionsBase options;
    private List<DetectedObject> previous = Collections.emptyList();
    private int nextTrackingId;
    private boolean closed;

    GridObjectDetector(ObjectDetectorOptionsBase options) {
        this.options = options;
    }

    /**
     * Detection runs on the calling thread, and the Task is already complete when it is returned.
     * ML Kit, by contrast, processes the image in the background and completes the Task later, so
     * listeners here run as soon as they are added.
     */
    @Override public synchronized Task<List<DetectedObject>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("Detector sudah ditutup"));
        try {
            return Tasks.forResult(detect(image.getBitmapInternal()));
        } catch (RuntimeException failure) {
            return Tasks.forException(failure);
        }
    }

    @Override public synchronized void close() {
        closed = true;
        previous = Collections.emptyList();
    }

    private List<DetectedObject> detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = borderColour(pixels, width, height);

        int cell = Math.max(4, Math.min(width, height) / 24);
        int columns = (width + cell - 1) / cell;
        int rows = (height + cell - 1) / cell;
        boolean[] differs = new boolean[columns * rows];
        int step = Math.max(1, cell / 5);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int samples = 0;
                int different = 0;
                for (int y = row * cell; y < Math.min(height, (row + 1) * cell); y += step) {
                    for (int x = column * cell; x < Math.min(width, (column + 1) * cell); x += step) {
                        samples++;
                        if (distance(pixels[y * width + x], background) > COLOUR_DISTANCE) different++;
                    }
                }
                differs[row * columns + column] = different * 2 >= samples && different > 0;
            }
        }

        List<Rect> boxes = new ArrayList<>();
        List<Float> fullness = new ArrayList<>();
        boolean[] seen = new boolean[differs.length];
        for (int start = 0; start < differs.length; start++) {
            if (!differs[start] || seen[start]) continue;
            int minColumn = columns, minRow = rows, maxColumn = -1, maxRow = -1, count = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            seen[start] = true;
            while (!queue.isEmpty()) {
                int index = queue.poll();
                int column = index % columns, row = index / columns;
                count++;
                minColumn = Math.min(minColumn, column); maxColumn = Math.max(maxColumn, column);
                minRow = Math.min(minRow, row); maxRow = Math.max(maxRow, row);
                int[] neighbours = {column > 0 ? index - 1 : -1,
                        column < columns - 1 ? index + 1 : -1,
                        row > 0 ? index - columns : -1, row < rows - 1 ? index + columns : -1};
                for (int next : neighbours) {
                    if (next >= 0 && differs[next] && !seen[next]) {
                        seen[next] = true;
                        queue.add(next);
                    }
                }
            }
            // A single cell is taken as noise.
            if (count < 2) continue;
            boxes.add(new Rect(minColumn * cell, minRow * cell,
                    Math.min(width, (maxColumn + 1) * cell), Math.min(height, (maxRow + 1) * cell)));
            fullness.add(count / (float) ((maxColumn - minColumn + 1) * (maxRow - minRow + 1)));
        }

        // Largest first; without multiple objects only the largest is kept.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) order.add(i);
        order.sort((a, b) -> area(boxes.get(b)) - area(boxes.get(a)));
        int keep = Math.min(options.multipleObjects ? MAX_OBJECTS : 1, order.size());

        boolean stream = options.detectorMode == ObjectDetectorOptionsBase.STREAM_MODE;
        List<DetectedObject> result = new ArrayList<>();
        List<DetectedObject> unmatched = new ArrayList<>(previous);
        for (int i = 0; i < keep; i++) {
            Rect box = boxes.get(order.get(i));
            float confidence = fullness.get(order.get(i));
            List<DetectedObject.Label> labels = new ArrayList<>();
            if (options.classification) {
                boolean tall = box.height() >= 1.5f * box.width();
                // ML Kit's coarse classifier labels objects with categories such as fashion good,
                // food, home good, place and plant, and never gives "person". This stub instead
                // picks "person" or "object" only from the box's height-to-width ratio, and it
                // uses the cell fullness as the confidence.
                labels.add(new DetectedObject.Label(tall ? "person" : "object", confidence));
            }
            Integer trackingId = null;
            if (stream) {
                DetectedObject match = bestOverlap(box, unmatched);
                if (match != null) unmatched.remove(match);
                trackingId = match != null ? match.getTrackingId() : nextTrackingId++;
            }
            result.add(new DetectedObject(box, trackingId, labels));
        }
        if (stream) previous = result;
        return result;
    }

    private static DetectedObject bestOverlap(Rect box, List<DetectedObject> candidates) {
        DetectedObject best = null;
        int bestArea = 0;
        for (DetectedObject candidate : candidates) {
            Rect overlap = new Rect();
            if (!overlap.setIntersect(box, candidate.getBoundingBox())) continue;
            if (area(overlap) > bestArea) {
                bestArea = area(overlap);
                best = candidate;
            }
        }
        return best;
    }

    /** The median of each colour channel over the image's outer pixels. */
    private static int borderColour(int[] pixels, int width, int height) {
        int[][] histogram = new int[3][256];
        int total = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (y != 0 && y != height - 1 && x != 0 && x != width - 1) continue;
                int pixel = pixels[y * width + x];
                histogram[0][(pixel >> 16) & 0xff]++;
                histogram[1][(pixel >> 8) & 0xff]++;
                histogram[2][pixel & 0xff]++;
                total++;
            }
        }
        int colour = 0xff000000;
        for (int channel = 0; channel < 3; channel++) {
            int value = 0;
            for (int seen = 0; value < 255; value++) {
                seen += histogram[channel][value];
                if (seen * 2 >= total) break;
            }
            colour |= value << (16 - 8 * channel);
        }
        return colour;
    }

    private static int distance(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff))
                + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
    }

    private static int area(Rect rect) {
        return rect.width() * rect.height();
    }
}
