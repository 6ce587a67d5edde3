/*
 * Shows a minimal entry screen, built in code inside a ScrollView, whose three buttons open the
 * engine, the full launcher or diagnostics. Targets are named by class name strings, so a failing
 * start is caught and shown on the status line instead of ending the app. In debug builds, when
 * the device identity matches a fixed set of substrings, it opens the engine on its own after 900
 * ms.
 */
package com.solmeno.questvision;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MobileSafeEntryActivity extends Activity {
    /**
     * Shared by onCreate and open(); open() rewrites its text and colour when a start fails.
     */
    private TextView status;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        VisionDiagnostics.installGlobalHandler(this);
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(20), dp(28), dp(20), dp(24));
        column.setBackgroundColor(Color.rgb(3, 7, 11));
        TextView title = label("KIM VISION MOBILE", 27, Color.rgb(72, 229, 194));
        column.addView(title, matchWrap());
        status = label("Pintu masuk aman aktif. Pilih mesin deteksi atau fitur lengkap.",
                16, Color.WHITE);
        LinearLayout.LayoutParams statusParams = matchWrap();
        statusParams.setMargins(0, dp(12), 0, dp(14));
        column.addView(status, statusParams);
        // The fully qualified name is resolved only at click time through setClassName.
        addButton(column, "Buka Mesin Deteksi",
                "com.solmeno.questvision.MlKitEngineActivity");
        addButton(column, "Fitur Lengkap, Data & Auto-Patcher",
                "com.solmeno.questvision.MobileLauncherActivity");
        addButton(column, "Diagnostik & Laporan Bug",
                "com.solmeno.questvision.DiagnosticsActivity");
        TextView info = label("Versi 0.6.0 (27) | Android API " + Build.VERSION.SDK_INT
                + "\nJika modul gagal, layar aman ini tetap dapat dibuka kembali.",
                13, Color.rgb(180, 194, 212));
        LinearLayout.LayoutParams infoParams = matchWrap();
        infoParams.setMargins(0, dp(18), 0, 0);
        column.addView(info, infoParams);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.addView(column); setContentView(scroll);
        // BuildConfig.DEBUG must be true as well, so release builds never open the engine on their
        // own.
        if (BuildConfig.DEBUG && isBlueStacks()) {
            status.setText("Mode trial BlueStacks: membuka mesin deteksi webcam...");
            status.postDelayed(() -> open("com.solmeno.questvision.MlKitEngineActivity"), 900);
        }
    }

    private void addButton(LinearLayout parent, String text, String className) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(text);
        button.setTextSize(16);
        button.setOnClickListener(v -> open(className));
        // Full width and 58 dp tall, with a 10 dp top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(58));
        params.setMargins(0, dp(10), 0, 0); parent.addView(button, params);
    }

    /**
     * Catches any Throwable from startActivity. The " — message" suffix is added only when the
     * message is non-null, so otherwise just the class name is shown.
     */
    private void open(String className) {
        try { startActivity(new Intent().setClassName(this, className)); }
        catch (Throwable failure) {
            String message = failure.getMessage();
            status.setText("Modul tidak dapat dibuka: " + failure.getClass().getSimpleName()
                    + (message == null ? "" : " — " + message));
            status.setTextColor(Color.rgb(255, 160, 120));
        }
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(sp);
        view.setTextColor(color); return view;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private int dp(int value) {
        // Same rounding as elsewhere; for example, 28 dp at density 3.0 is 84 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static boolean isBlueStacks() {
        // Joins eight Build fields with spaces and lowercases the result, so the substring tests
        // below ignore case and can match in any field.
        String identity = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL
                + " " + Build.PRODUCT + " " + Build.FINGERPRINT + " "
                + Build.HARDWARE + " " + Build.BOARD + " " + Build.HOST)
                .toLowerCase();
        return identity.contains("bluestacks") || identity.contains("bst")
                || identity.contains("ranchu") || identity.contains("goldfish")
                || identity.contains("generic");
    }
}
