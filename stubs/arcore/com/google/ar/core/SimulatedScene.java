/*
 * Stand-in for ARCore (not served): the scene the simulated device films. The camera walks a circle
 * of 1 m radius round a chair-sized box that stands where it first looked, 1 m ahead; a far round
 * wall surrounds both.
 */
package com.google.ar.core;

final class SimulatedScene {
    static final int IMAGE_WIDTH = 640, IMAGE_HEIGHT = 480;
    static final int TEXTURE_WIDTH = 1920, TEXTURE_HEIGHT = 1440;
    static final int DEPTH_WIDTH = 160, DEPTH_HEIGHT = 120;
    /** About a 65 degree horizontal field of view at every image size. */
    static final float FOCAL_PER_WIDTH = 0.78f;
    /** 20 degrees a second: a new 30 degree sector every 1.5 s. */
    static final double YAW_PER_SECOND = Math.toRadians(20);

    private static final double ORBIT_RADIUS = 1.0;
    private static final double CENTRE_Z = -1.0;
    private static final double[] BOX_HALF = {0.22, 0.45, 0.22};
    private static final double WALL_RADIUS = 3.5;
    private static final double[] LIGHT = {0.37, 0.74, 0.56};

    private SimulatedScene() { }

    /**
     * On the orbit at this yaw, looking at its centre (the camera looks along its -z). The sensor
     * turns with the phone about that axis: a quarter turn back when it is held upright (display
     * rotation 0), none when it is turned to landscape (rotation 1).
     */
    static Pose pose(double yaw, int displayRotation) {
        float[] translation = {(float) (ORBIT_RADIUS * Math.sin(yaw)), 0f, (float) (CENTRE_Z + ORBIT_RADIUS * Math.cos(yaw))};
        double sy = Math.sin(yaw / 2), cy = Math.cos(yaw / 2), roll = roll(displayRotation) / 2;
        double sz = Math.sin(roll), cz = Math.cos(roll);
        // The yaw turn after the roll.
        return new Pose(translation, new float[] {(float) (sy * sz), (float) (sy * cz), (float) (cy * sz), (float) (cy * cz)});
    }

    private static double roll(int displayRotation) { return Math.toRadians(90 * displayRotation - 90); }

    /**
     * Follows the ray through an image point (x right, y down, both over the focal length) from the
     * camera at this yaw, held at this display rotation. Fills hit with: depth along the optical
     * axis in metres, cosine of the incidence angle, 1 on the box or 0 on the wall, diffuse light
     * 0..1.
     */
    static void cast(double yaw, int displayRotation, double x, double y, double[] hit) {
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        double roll = roll(displayRotation), rollSin = Math.sin(roll), rollCos = Math.cos(roll);
        // Camera ray (x, -y, -1) turned by the roll about the optical axis, then by the yaw about the
        // vertical; scene coordinates have the orbit centre at 0. The ray's step along the optical
        // axis is 1, so its parameter is depth.
        double rx = x * rollCos + y * rollSin, ry = x * rollSin - y * rollCos;
        double[] d = {rx * cos - sin, ry, -rx * sin - cos};
        double[] p = {ORBIT_RADIUS * sin, 0, ORBIT_RADIUS * cos};
        double length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        double near = Double.NEGATIVE_INFINITY, far = Double.POSITIVE_INFINITY;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            double a = (-BOX_HALF[i] - p[i]) / d[i], b = (BOX_HALF[i] - p[i]) / d[i];
            if (Math.min(a, b) > near) { near = Math.min(a, b); axis = i; }
            far = Math.min(far, Math.max(a, b));
        }
        if (axis >= 0 && near <= far && near > 0) {
            double normal = -Math.signum(d[axis]);
            hit[0] = near;
            hit[1] = Math.abs(d[axis]) / length;
            hit[2] = 1;
            hit[3] = 0.3 + 0.7 * Math.max(0, normal * LIGHT[axis]);
            return;
        }
        // Inside the wall's sphere, so the far root is the one ahead.
        double a = length * length, b = 2 * (p[0] * d[0] + p[1] * d[1] + p[2] * d[2]);
        double c = p[0] * p[0] + p[1] * p[1] + p[2] * p[2] - WALL_RADIUS * WALL_RADIUS;
        double t = (-b + Math.sqrt(b * b - 4 * a * c)) / (2 * a);
        double facing = 0;
        for (int i = 0; i < 3; i++) facing += (p[i] + t * d[i]) * d[i];
        hit[0] = t;
        hit[1] = Math.abs(facing) / (WALL_RADIUS * length);
        hit[2] = 0;
        hit[3] = 0.75 + 0.25 * (p[1] + t * d[1]) / WALL_RADIUS;
    }
}
