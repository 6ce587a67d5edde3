/*
 * Screen reporting whether location tagging can work, with buttons to request location permission
 * and to open the system location settings. refreshStatus asks the system afresh for the
 * permission, the GPS provider switch and the last GPS fix, then writes one status text. Readiness
 * needs permission and an enabled GPS provider; a last fix is shown when present but is not
 * required.
 */
package com.solmeno.questvision;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Whether geotagging can work now: location permission, GPS provider, last known fix and its age.
 * The status is read again on every resume and after the permission answer.
 */
public final class GeotagSettingsActivity extends Activity {
    /**
     * Request code matched in onRequestPermissionsResult; answers to other requests are ignored.
     */
    private static final int LOCATION_REQUEST = 41;
    private TextView statusView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); root.setPadding(dp(20), dp(20), dp(20), dp(20));
        root.setBackgroundColor(Color.rgb(3, 7, 11));
        root.addView(text("GPS & GEOTAG LOKASI", 24, Color.rgb(72, 229, 194), true), matchWrap());
        statusView = text("", 15, Color.WHITE, false);
        LinearLayout.LayoutParams statusParams = matchWrap(); statusParams.setMargins(0, dp(12), 0, dp(4));
        root.addView(statusView, statusParams);
        // Fine and coarse location are both requested, but refreshStatus counts permission as
        // granted only from ACCESS_FINE_LOCATION.
        addButton(root, "Izinkan Akses Lokasi", v -> requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                LOCATION_REQUEST));
        addButton(root, "Buka Pengaturan Lokasi",
                v -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        TextView info = text("Geotag memakai lokasi GPS terakhir. Nyalakan GPS dan tunggu sinyal di tempat terbuka.",
                14, Color.rgb(180, 194, 212), false);
        LinearLayout.LayoutParams infoParams = matchWrap(); infoParams.setMargins(0, dp(18), 0, 0);
        root.addView(info, infoParams);
        ScrollView scrollView = new ScrollView(this); scrollView.setFillViewport(true);
        scrollView.addView(root);
        applySafeInsets(scrollView);
        setContentView(scrollView);
    }

    @Override protected void onResume() {
        super.onResume();
        refreshStatus();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The results array is not read: refreshStatus asks the system again, which covers both a
        // grant and a denial.
        if (requestCode == LOCATION_REQUEST) refreshStatus();
    }

    private void refreshStatus() {
        boolean permission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gps = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The last GPS fix is read only with permission and a manager; getLastKnownLocation
        // returns null when no fix is known, even with GPS on.
        Location fix = permission && manager != null
                ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        StringBuilder status = new StringBuilder();
        status.append("Izin lokasi: ").append(permission ? "diberikan" : "belum diberikan");
        status.append("\nGPS: ").append(gps ? "aktif" : "mati");
        status.append("\nLokasi terakhir: ");
        // With a fix, Locale.US forces a dot as decimal separator, five decimals of a degree is
        // about a metre of latitude, and accuracy prints in whole metres.
        if (!permission) status.append("tidak dapat dibaca tanpa izin");
        else if (fix == null) status.append("belum ada");
        else status.append(String.format(Locale.US, "%.5f, %.5f (±%.0f m), %s",
                fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), age(fix.getTime())));
        // When not ready, the permission hint takes precedence over the GPS hint.
        boolean ready = permission && gps;
        status.append(ready ? "\n\nGeotag siap dipakai."
                : "\n\nGeotag belum dapat dipakai: " + (permission ? "nyalakan GPS." : "berikan izin lokasi."));
        statusView.setText(status.toString());
        // Orange text marks the not-ready state.
        statusView.setTextColor(ready ? Color.WHITE : Color.rgb(255, 160, 120));
    }

    private static String age(long time) {
        // A fix time ahead of the device clock would give a negative age, so it is clamped to 0;
        // seconds are whole by integer division.
        long seconds = Math.max(0L, (System.currentTimeMillis() - time) / 1000L);
        // Units step up with truncation: 59 s shows seconds, 125 s shows 2 minutes, 7300 s shows 2
        // hours.
        if (seconds < 60) return seconds + " detik lalu";
        if (seconds < 3600) return seconds / 60 + " menit lalu";
        return seconds / 3600 + " jam lalu";
    }

    private void addButton(LinearLayout parent, String label, View.OnClickListener listener) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(label);
        button.setTextSize(15); button.setOnClickListener(listener);
        // Buttons span the width at a fixed 52 dp height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(52));
        params.setMargins(0, dp(10), 0, 0); parent.addView(button, params);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private void applySafeInsets(View root) {
        // System window insets become padding on the scroll view so content clears the system
        // bars; requestApplyInsets asks for the first dispatch.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
    }

    private int dp(int value) {
        // Converts dp to pixels by display density, rounded to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
