/* Stand-in for ARCore (not served): the android.media.Image objects the simulated device hands out. */
package com.google.ar.core;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Serves fixed planes over direct buffers; close only sets a flag, so unlike Android, getWidth,
 * getFormat and getTimestamp still answer after close.
 */
final class SimulatedImage extends Image {
    private final int format;
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane[] planes;
    private boolean closed;

    SimulatedImage(int format, int width, int height, long timestamp, Plane... planes) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        this.planes = planes;
    }

    static Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Override public int getFormat() { return format; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    // Abstract in the platform jar; plain camera images have neither.
    public int getTransform() { return 0; }
    public int getScalingMode() { return 0; }

    @Override public Plane[] getPlanes() {
        if (closed) throw new IllegalStateException("Image is already closed");
        return planes.clone();
    }

    @Override public void close() { closed = true; }
}
