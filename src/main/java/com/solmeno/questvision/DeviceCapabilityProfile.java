/*
 * Snapshots four device figures when inspect runs and turns them into a profile name and a text
 * plan. inspect is the only way to build one; summary, recommendedProfile and utilizationPlan read
 * only the stored values, and utilizationPlan branches on recommendedProfile's result.
 */
package com.solmeno.questvision;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Device figures read on each inspect: CPU cores, total memory, a camera, the API level. */
final class DeviceCapabilityProfile {
    private final int cores;
    private final long memoryMb;
    private final boolean camera;
    private final int api;

    private DeviceCapabilityProfile(int cores, long memoryMb, boolean camera, int api) {
        this.cores = cores;
        this.memoryMb = memoryMb;
        this.camera = camera;
        this.api = api;
    }

    static DeviceCapabilityProfile inspect(Context context) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager, totalMem stays 0, so memoryMb is 0 and the profile falls to
        // ringan.
        if (manager != null) manager.getMemoryInfo(memory);
        // Memory becomes whole megabytes by integer division, so 3,221,225,472 bytes gives 3072.
        return new DeviceCapabilityProfile(Runtime.getRuntime().availableProcessors(),
                memory.totalMem / (1024L * 1024L),
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY),
                Build.VERSION.SDK_INT);
    }

    String summary() {
        return cores + " core CPU, RAM " + memoryMb + " MB, kamera "
                + (camera ? "ada" : "tidak ada") + ", API " + api;
    }

    /** "ringan" below 4 cores or 3 GB, "penuh" from 8 cores and 6 GB, else "seimbang". */
    String recommendedProfile() {
        if (cores < 4 || memoryMb < 3072) return "ringan";
        // For example, 8 cores with 5000 MB passes the ringan check but misses 6144, giving
        // seimbang.
        return cores >= 8 && memoryMb >= 6144 ? "penuh" : "seimbang";
    }

    String utilizationPlan() {
        switch (recommendedProfile()) {
            // Threads are half the cores, at least 1, so 8 cores gives 4.
            case "penuh": return "deteksi setiap frame, banyak objek, " + Math.max(1, cores / 2)
                    + " thread analisis" + (camera ? "" : "; tanpa kamera: hanya media");
            case "seimbang": return "deteksi tiap 2 frame, banyak objek, 2 thread analisis"
                    + (camera ? "" : "; tanpa kamera: hanya media");
            default: return "deteksi tiap 3 frame, satu objek, 1 thread analisis"
                    + (camera ? "" : "; tanpa kamera: hanya media");
        }
    }
}
