/*
 * Stand-in for ARCore's com.google.ar.core.Frame (not served): one moment of the simulated device.
 * Its depth, confidence and camera images are computed from the camera pose when acquired.
 */
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Frame {
    private final long timestamp;
    private final double yaw;
    private final boolean tracking;
    private final boolean rawDepth;
    private final int displayRotation;
    private final int viewWidth;
    private final int viewHeight;
    private final boolean geometryChanged;

    Frame(long timestamp, double yaw, boolean tracking, boolean rawDepth, int displayRotation,
          int viewWidth, int viewHeight, boolean geometryChanged) {
        this.timestamp = timestamp;
        this.yaw = yaw;
        this.tracking = tracking;
        this.rawDepth = rawDepth;
        this.displayRotation = displayRotation;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.geometryChanged = geometryChanged;
    }

    public Camera getCamera() {
        return new Camera(SimulatedScene.pose(yaw, displayRotation), tracking ? TrackingState.TRACKING : TrackingState.PAUSED);
    }

    /** True on the first frame and whenever Session.setDisplayGeometry changed since the last one. */
    public boolean hasDisplayGeometryChanged() { return geometryChanged; }

    /**
     * Maps view points (x, y pairs) to camera texture points: the back camera's sensor is mounted a
     * quarter turn from the phone's natural portrait, and the image is cropped to fill the view.
     */
    public void transformCoordinates2d(Coordinates2d inputType, float[] input, Coordinates2d outputType, float[] output) {
        if (inputType != Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES || outputType != Coordinates2d.TEXTURE_NORMALIZED) {
            throw new IllegalArgumentException("Only view to texture coordinates are simulated");
        }
        // Quarter turns clockwise that put the sensor image upright on the screen.
        int turns = (5 - displayRotation) % 4;
        float imageAspect = turns % 2 == 1
                ? (float) SimulatedScene.TEXTURE_HEIGHT / SimulatedScene.TEXTURE_WIDTH
                : (float) SimulatedScene.TEXTURE_WIDTH / SimulatedScene.TEXTURE_HEIGHT;
        float viewAspect = (float) viewWidth / viewHeight;
        float spanX = Math.min(1f, viewAspect / imageAspect), spanY = Math.min(1f, imageAspect / viewAspect);
        for (int i = 0; i + 1 < input.length; i += 2) {
            // Screen position 0..1, left to right and top to bottom, inside the cropped image.
            float sx = 0.5f + input[i] * 0.5f * spanX, sy = 0.5f - input[i + 1] * 0.5f * spanY;
            float u = turns == 0 ? sx : turns == 1 ? sy : turns == 2 ? 1 - sx : 1 - sy;
            float v = turns == 0 ? sy : turns == 1 ? 1 - sx : turns == 2 ? 1 - sy : sx;
            output[i] = u;
            output[i + 1] = v;
        }
    }

    /** Millimetres along the optical axis, 16-bit little endian. */
    public Image acquireRawDepthImage16Bits() throws NotYetAvailableException {
        return new SimulatedImage(ImageFormat.DEPTH16, SimulatedScene.DEPTH_WIDTH, SimulatedScene.DEPTH_HEIGHT,
                timestamp, SimulatedImage.plane(depthPlane(false), SimulatedScene.DEPTH_WIDTH * 2, 2));
    }

    /** 0..255: high where the surface faces the camera and is near. */
    public Image acquireRawDepthConfidenceImage() throws NotYetAvailableException {
        return new SimulatedImage(ImageFormat.Y8, SimulatedScene.DEPTH_WIDTH, SimulatedScene.DEPTH_HEIGHT,
                timestamp, SimulatedImage.plane(depthPlane(true), SimulatedScene.DEPTH_WIDTH, 1));
    }

    private ByteBuffer depthPlane(boolean confidence) throws NotYetAvailableException {
        if (!rawDepth) throw new IllegalStateException("Raw depth is not enabled in the session config");
        if (!tracking) throw new NotYetAvailableException("Depth needs tracking");
        int width = SimulatedScene.DEPTH_WIDTH, height = SimulatedScene.DEPTH_HEIGHT;
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * (confidence ? 1 : 2)).order(ByteOrder.LITTLE_ENDIAN);
        double focal = width * SimulatedScene.FOCAL_PER_WIDTH;
        double[] hit = new double[4];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                SimulatedScene.cast(yaw, displayRotation, (col + 0.5 - width / 2.0) / focal, (row + 0.5 - height / 2.0) / focal, hit);
                if (confidence) buffer.put((byte) Math.round(255 * hit[1] * Math.min(1, 1.5 / hit[0])));
                else buffer.putShort((short) Math.min(65535, Math.round(hit[0] * 1000)));
            }
        }
        buffer.rewind();
        return buffer;
    }

    /** YUV_420_888: full Y plane, U and V planes at half size (BT.601, limited range). */
    public Image acquireCameraImage() throws NotYetAvailableException {
        int width = SimulatedScene.IMAGE_WIDTH, height = SimulatedScene.IMAGE_HEIGHT;
        ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        ByteBuffer u = ByteBuffer.allocateDirect(width * height / 4);
        ByteBuffer v = ByteBuffer.allocateDirect(width * height / 4);
        double focal = width * SimulatedScene.FOCAL_PER_WIDTH;
        double[] hit = new double[4];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                SimulatedScene.cast(yaw, displayRotation, (col + 0.5 - width / 2.0) / focal, (row + 0.5 - height / 2.0) / focal, hit);
                // A wooden box against a grey wall.
                double r = (hit[2] == 1 ? 150 : 120) * hit[3], g = (hit[2] == 1 ? 96 : 128) * hit[3], b = (hit[2] == 1 ? 58 : 138) * hit[3];
                y.put((byte) Math.round(16 + (65.738 * r + 129.057 * g + 25.064 * b) / 256));
                if (row % 2 == 0 && col % 2 == 0) {
                    u.put((byte) Math.round(128 + (-37.945 * r - 74.494 * g + 112.439 * b) / 256));
                    v.put((byte) Math.round(128 + (112.439 * r - 94.154 * g - 18.285 * b) / 256));
                }
            }
        }
        y.rewind();
        u.rewind();
        v.rewind();
        return new SimulatedImage(ImageFormat.YUV_420_888, width, height, timestamp,
                SimulatedImage.plane(y, width, 1), SimulatedImage.plane(u, width / 2, 1), SimulatedImage.plane(v, width / 2, 1));
    }
}
