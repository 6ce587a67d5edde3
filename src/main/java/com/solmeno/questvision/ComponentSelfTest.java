/*
 * Builds a seven-line preflight report from private checks called in a fixed order: camera,
 * detection model, microphone, speech engine, GPS, network, storage. Each check turns its own
 * failure into text on its line, so one broken component does not stop the rest.
 */
package com.solmeno.questvision;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.speech.tts.TextToSpeech;

import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import java.io.File;

/** Preflight: one line per component, "OK" or the reason it cannot be used now. */
final class ComponentSelfTest {
    private ComponentSelfTest() { }

    static String run(Context context) {
        PackageManager packages = context.getPackageManager();
        StringBuilder result = new StringBuilder();
        // A missing camera is reported before the permission, so a device without a camera never
        // shows the permission message.
        result.append("Kamera: ").append(!packages.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                ? "tidak ada kamera di perangkat" : granted(context, Manifest.permission.CAMERA)
                ? "OK" : "izin kamera belum diberikan");
        result.append("\nModel deteksi: ").append(model());
        result.append("\nMikrofon: ").append(packages.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
                ? "OK" : "tidak ada mikrofon di perangkat");
        // Only checks that some installed service answers the TTS engine intent; no engine is
        // started.
        result.append("\nTTS: ").append(packages.queryIntentServices(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).isEmpty()
                ? "tidak ada mesin TTS terpasang" : "OK");
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks run from hardware to permission to the settings switch: no manager or no GPS
        // provider, then missing fine-location permission, then the provider switched off.
        result.append("\nGPS: ").append(location == null
                || !location.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                ? "tidak ada GPS di perangkat" : !granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                ? "izin lokasi belum diberikan" : location.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? "OK" : "GPS dimatikan di pengaturan");
        result.append("\nJaringan: ").append(network(context));
        result.append("\nPenyimpanan: ").append(storage(context));
        return result.toString();
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String model() {
        // Building and closing a single-image ML Kit detector shows whether the client can be
        // created; Throwable is caught so errors as well as exceptions end up as text.
        try {
            ObjectDetector detector = ObjectDetection.getClient(new ObjectDetectorOptions.Builder()
                    .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE).build());
            detector.close();
            return "OK";
        } catch (Throwable failure) {
            return "detektor gagal dibuat: " + concise(failure);
        }
    }

    private static String network(Context context) {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network give the same message; an active network
        // counts as OK only when it declares the INTERNET capability.
        Network active = connectivity == null ? null : connectivity.getActiveNetwork();
        if (active == null) return "tidak ada koneksi aktif";
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(active);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ? "OK" : "koneksi aktif tanpa akses internet";
    }

    private static String storage(Context context) {
        try {
            // The write test creates and deletes a temp file in the app's files directory; any
            // exception becomes this line's reason.
            File probe = File.createTempFile("preflight", ".tmp", context.getFilesDir());
            probe.delete();
            return "OK";
        } catch (Exception failure) {
            return "tidak dapat menulis: " + concise(failure);
        }
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so every
     * failure line has some text.
     */
    private static String concise(Throwable error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName() : message;
    }
}
