/*
 * Builds a launcher screen entirely in code. Its buttons open the detection engine, media
 * analysis, sync, geotag, diagnostics and preflight screens, and it shows the last recorded engine
 * failure from shared preferences. onCreate builds the views, fills the diagnostic panel and shows
 * a one-time tutorial, then schedules the auto-updater 900 ms later; a throw during that setup
 * switches to a minimal recovery layout. The updater reports back through showUpdateStatus, which
 * sets the enabled state of the three update buttons. The updater is rebuilt on every channel
 * change and closed in onDestroy.
 */
package com.solmeno.questvision;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MobileLauncherActivity extends Activity {
    /**
     * Private store named quest_vision, holding the tutorial flag, the chosen update channel and
     * the last engine error; it stays null if onCreate fails before assigning it.
     */
    private SharedPreferences preferences;
    private TextView statusView;
    private TextView diagnosticView;
    private TextView updateStatusView;
    private Button updateButton;
    private Button channelButton;
    private Button checkUpdateButton;
    /**
     * Null until the delayed start succeeds, so the button handlers and onResume check it and
     * clicks before then do nothing.
     */
    private MobileAutoUpdater autoUpdater;
    /**
     * Taken from the launching intent's update_manifest_url extra; null when the extra is absent,
     * and handed unchanged to each new updater.
     */
    private String updateManifestOverride;
    /**
     * Expected to be stable, beta or internal; cycleUpdateChannel moves any other value to stable.
     */
    private String updateChannel;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VisionDiagnostics.installGlobalHandler(this);
        // Any Throwable from the steps below, errors included, is persisted under
        // launcher/onCreate and replaced by the recovery layout instead of leaving the activity
        // without content.
        try {
            preferences = getSharedPreferences("quest_vision", MODE_PRIVATE);
            buildUi();
            refreshDiagnostics("Launcher minimal aktif");
            showTutorialIfNeeded();
            updateManifestOverride = getIntent().getStringExtra("update_manifest_url");
            // Assigned after buildUi, which is why buildUi reads the channel preference directly
            // for the button label.
            updateChannel = preferences.getString("update_channel", "stable");
            // Posted to the status view's handler so the updater is built on the main thread about
            // 900 ms after onCreate returns; a throw there is caught in startAutoUpdaterSafely,
            // not by the try here.
            updateStatusView.postDelayed(this::startAutoUpdaterSafely, 900L);
        } catch (Throwable failure) {
            VisionDiagnostics.persistFailure(this, "launcher/onCreate", failure);
            buildEmergencyUi(failure);
        }
    }

    /**
     * Builds every view in code into one vertical column wrapped in a ScrollView and stores the
     * status, diagnostic and update views for later methods, so it must run before
     * refreshDiagnostics or showUpdateStatus.
     */
    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); root.setPadding(dp(20), dp(20), dp(20), dp(20));
        root.setBackgroundColor(Color.rgb(3, 7, 11));

        TextView title = text("KIM VISION MOBILE SAFE", 26, Color.rgb(72, 229, 194), true);
        root.addView(title, matchWrap());
        statusView = text("Launcher aman terbuka. Kamera dan mesin ML Kit belum dimuat.", 17,
                Color.WHITE, false);
        LinearLayout.LayoutParams statusParams = matchWrap(); statusParams.setMargins(0, dp(12), 0, dp(12));
        root.addView(statusView, statusParams);
        diagnosticView = text("", 13, Color.rgb(255, 196, 92), false);
        diagnosticView.setTypeface(Typeface.MONOSPACE);
        // Selectable so the diagnostic text can be copied out.
        diagnosticView.setTextIsSelectable(true);
        root.addView(diagnosticView, matchWrap());

        Button reportButton = new Button(this);
        reportButton.setAllCaps(false); reportButton.setText("Diagnostik & Kirim Laporan Bug");
        reportButton.setTextSize(15);
        reportButton.setContentDescription("Buka diagnostik tanpa memuat kamera atau mesin AI");
        reportButton.setOnClickListener(v -> startActivity(new Intent(this, DiagnosticsActivity.class)));
        // -1 is MATCH_PARENT width, and the fixed height goes through dp; for example, 52 dp at
        // density 2.0 is 104 px.
        LinearLayout.LayoutParams reportParams = new LinearLayout.LayoutParams(-1, dp(52));
        reportParams.setMargins(0, dp(12), 0, 0); root.addView(reportButton, reportParams);

        Button preflightButton = new Button(this); preflightButton.setAllCaps(false);
        preflightButton.setText("Tes Semua Komponen"); preflightButton.setContentDescription(
                "Periksa kamera model mikrofon TTS GPS jaringan dan storage");
        // ComponentSelfTest.run is called inline on the click, on the main thread, and its
        // returned text becomes the dialog body.
        preflightButton.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Hasil preflight perangkat")
                .setMessage(ComponentSelfTest.run(this))
                .setPositiveButton("Tutup", null).show());
        LinearLayout.LayoutParams preflightParams = new LinearLayout.LayoutParams(-1, dp(52));
        preflightParams.setMargins(0, dp(10), 0, 0); root.addView(preflightButton, preflightParams);

        Button engineButton = new Button(this);
        engineButton.setAllCaps(false); engineButton.setText("Buka Mesin Deteksi"); engineButton.setTextSize(17);
        engineButton.setContentDescription("Buka mesin deteksi objek KIM Vision");
        engineButton.setOnClickListener(v -> launchEngine());
        LinearLayout.LayoutParams engineButtonParams = new LinearLayout.LayoutParams(-1, dp(60));
        engineButtonParams.setMargins(0, dp(22), 0, 0);
        root.addView(engineButton, engineButtonParams);

        Button mediaButton = new Button(this);
        mediaButton.setAllCaps(false);
        mediaButton.setText("Media Intelligence: Foto & Video");
        mediaButton.setTextSize(16);
        mediaButton.setContentDescription("Analisis foto screenshot dan video dengan kotak serta caption");
        mediaButton.setOnClickListener(v -> {
            try {
                startActivity(new Intent(this, MediaIntelligenceActivity.class));
            } catch (RuntimeException e) {
                statusView.setText("Media Intelligence gagal dibuka: " + concise(e));
            }
        });
        LinearLayout.LayoutParams mediaButtonParams = new LinearLayout.LayoutParams(-1, dp(56));
        mediaButtonParams.setMargins(0, dp(10), 0, 0);
        root.addView(mediaButton, mediaButtonParams);

        Button visionDatabaseButton = new Button(this);
        visionDatabaseButton.setAllCaps(false);
        visionDatabaseButton.setText("Sinkronisasi Database KIM");
        visionDatabaseButton.setTextSize(16);
        visionDatabaseButton.setContentDescription("Hubungkan dan sinkronkan metadata KIM Vision");
        visionDatabaseButton.setOnClickListener(v -> {
            try {
                startActivity(new Intent(this, VisionSyncActivity.class));
            } catch (RuntimeException e) {
                statusView.setText("Layar sinkronisasi gagal dibuka: " + concise(e));
            }
        });
        LinearLayout.LayoutParams visionDatabaseParams =
                new LinearLayout.LayoutParams(-1, dp(54));
        visionDatabaseParams.setMargins(0, dp(10), 0, 0);
        root.addView(visionDatabaseButton, visionDatabaseParams);

        Button geotagSettingsButton = new Button(this);
        geotagSettingsButton.setAllCaps(false);
        geotagSettingsButton.setText("GPS & Geotag Lokasi");
        geotagSettingsButton.setTextSize(16);
        geotagSettingsButton.setContentDescription("Periksa dan atur kemampuan geotag lokasi");
        geotagSettingsButton.setOnClickListener(v -> {
            try {
                startActivity(new Intent(this, GeotagSettingsActivity.class));
            } catch (RuntimeException e) {
                statusView.setText("Pengaturan geotag gagal dibuka: " + concise(e));
            }
        });
        LinearLayout.LayoutParams geotagSettingsParams =
                new LinearLayout.LayoutParams(-1, dp(54));
        geotagSettingsParams.setMargins(0, dp(10), 0, 0);
        root.addView(geotagSettingsButton, geotagSettingsParams);
        TextView info = text("Di layar berikutnya tekan Mulai Kamera. Jika mesin tertutup, kembali ke launcher ini dan foto diagnostiknya.",
                14, Color.rgb(180, 194, 212), false);
        LinearLayout.LayoutParams infoParams = matchWrap(); infoParams.setMargins(0, dp(18), 0, 0);
        root.addView(info, infoParams);

        TextView updateTitle = text("AUTO-PATCHER", 16, Color.rgb(72, 229, 194), true);
        LinearLayout.LayoutParams updateTitleParams = matchWrap();
        updateTitleParams.setMargins(0, dp(18), 0, dp(4));
        root.addView(updateTitle, updateTitleParams);
        updateStatusView = text("Menyiapkan pemeriksaan update...", 13,
                Color.rgb(180, 194, 212), false);
        root.addView(updateStatusView, matchWrap());
        LinearLayout updateActions = new LinearLayout(this);
        updateActions.setOrientation(LinearLayout.HORIZONTAL);
        updateActions.setGravity(Gravity.CENTER);
        channelButton = new Button(this); channelButton.setAllCaps(false);
        // Reads the preference directly because the updateChannel field is not yet assigned when
        // onCreate calls buildUi.
        channelButton.setText("Kanal: " + channelLabel(preferences.getString("update_channel", "stable")));
        channelButton.setContentDescription("Pilih kanal update Stable Beta atau Internal");
        channelButton.setOnClickListener(v -> cycleUpdateChannel());
        // Each button has width 0 and a weight (0.80, 1 and 1), so the row's free width is split
        // among them in that ratio after the 10 dp margin before the last button.
        updateActions.addView(channelButton, new LinearLayout.LayoutParams(0, dp(52), 0.80f));
        checkUpdateButton = new Button(this); checkUpdateButton.setAllCaps(false);
        checkUpdateButton.setText("Cek Update");
        checkUpdateButton.setContentDescription("Periksa pembaruan aplikasi");
        checkUpdateButton.setOnClickListener(v -> {
            // Does nothing until the delayed updater start has succeeded.
            if (autoUpdater != null) autoUpdater.check();
        });
        updateActions.addView(checkUpdateButton, new LinearLayout.LayoutParams(0, dp(52), 1f));
        updateButton = new Button(this);
        updateButton.setAllCaps(false);
        updateButton.setText("Update Sekarang");
        updateButton.setContentDescription("Unduh dan pasang pembaruan yang terverifikasi");
        // Starts disabled; only showUpdateStatus enables it, when an update is reported as
        // available and not busy.
        updateButton.setEnabled(false);
        updateButton.setOnClickListener(v -> {
            if (autoUpdater != null) autoUpdater.updateNow();
        });
        LinearLayout.LayoutParams updateButtonParams =
                new LinearLayout.LayoutParams(0, dp(52), 1f);
        updateButtonParams.setMargins(dp(10), 0, 0, 0);
        updateActions.addView(updateButton, updateButtonParams);
        LinearLayout.LayoutParams updateActionsParams = matchWrap();
        updateActionsParams.setMargins(0, dp(8), 0, 0);
        root.addView(updateActions, updateActionsParams);

        ScrollView scrollView = new ScrollView(this); scrollView.setFillViewport(true);
        scrollView.addView(root);
        // Insets go on the ScrollView, so the column keeps its own 20 dp padding inside the
        // system-bar padding.
        applySafeInsets(scrollView);
        setContentView(scrollView);
    }

    /**
     * Asks VisionDiagnostics whether safe mode is due and passes the answer as the safe_mode
     * extra. If the start throws, the error is saved and the diagnostic panel is redrawn from it.
     */
    private void launchEngine() {
        boolean safeMode = VisionDiagnostics.shouldUseSafeMode(this);
        statusView.setText(safeMode
                ? "Crash berulang terdeteksi. Membuka mode aman kamera + deteksi ringan..."
                : "Membuka mesin deteksi ML Kit...");
        try { startActivity(new Intent(this, MlKitEngineActivity.class)
                .putExtra("safe_mode", safeMode)); }
        catch (RuntimeException e) {
            // Writes the same keys refreshDiagnostics reads, and commit writes synchronously, so
            // the next line already sees the new error.
            preferences.edit().putString("last_error_stage", "launcher/start engine")
                    .putString("last_error_message",
                            e.getClass().getSimpleName() + ": " + concise(e)).commit();
            refreshDiagnostics("Mesin gagal dibuka");
        }
    }

    /**
     * Only the positive button sets tutorial_023_shown, so choosing later or dismissing the dialog
     * shows it again on the next onCreate.
     */
    private void showTutorialIfNeeded() {
        if (preferences.getBoolean("tutorial_023_shown", false)) return;
        new AlertDialog.Builder(this)
                .setTitle("Cara memakai KIM Vision")
                .setMessage("1. Buka Mesin Deteksi lalu tekan Mulai.\n\n"
                        + "2. Kotak dan caption adalah dugaan AI; tekan kotak untuk Benar, Salah, atau Ubah.\n\n"
                        + "3. Menu Data membuka galeri, detail material, ekspor privat, dan scan 3D.\n\n"
                        + "4. Depth ARCore: pusatkan objek, bergerak perlahan mengikuti titik cakupan.\n\n"
                        + "5. Foto hanya disimpan jika Anda mengaktifkan rekaman/training secara sadar.")
                .setPositiveButton("Mengerti", (dialog, which) ->
                        preferences.edit().putBoolean("tutorial_023_shown", true).apply())
                .setNegativeButton("Nanti", null).show();
    }

    @Override protected void onResume() {
        super.onResume();
        try {
            // Both fields may be null when onCreate failed and the recovery layout is showing, and
            // the check skips the refresh then.
            if (preferences != null && diagnosticView != null) refreshDiagnostics("Launcher minimal aktif");
            if (autoUpdater != null) autoUpdater.onResume();
        } catch (Throwable failure) {
            VisionDiagnostics.persistFailure(this, "launcher/onResume", failure);
            buildEmergencyUi(failure);
        }
    }

    @Override protected void onDestroy() {
        if (autoUpdater != null) autoUpdater.close();
        super.onDestroy();
    }

    /**
     * Callback passed to MobileAutoUpdater. Messages containing the failure or cancellation words
     * are tinted orange. While busy, all three update buttons are disabled; Update Now is enabled
     * only when available is true and busy is false.
     */
    private void showUpdateStatus(String message, boolean available, boolean busy) {
        // Returns early if the views were never built, as happens when onCreate failed before
        // buildUi finished.
        if (updateStatusView == null) return;
        updateStatusView.setText(message);
        updateStatusView.setTextColor(message.contains("gagal") || message.contains("dibatalkan")
                ? Color.rgb(255, 160, 120) : Color.rgb(180, 194, 212));
        checkUpdateButton.setEnabled(!busy);
        if (channelButton != null) channelButton.setEnabled(!busy);
        updateButton.setEnabled(available && !busy);
    }

    /**
     * Closes any earlier updater before replacing it, so one instance is live at a time, then
     * starts a check with the current override and channel. The constructor may throw, which
     * callers catch.
     */
    private void setupAutoUpdater() throws Exception {
        if (autoUpdater != null) autoUpdater.close();
        autoUpdater = new MobileAutoUpdater(this, updateManifestOverride,
                updateChannel, this::showUpdateStatus);
        autoUpdater.check();
    }

    private void startAutoUpdaterSafely() {
        // A launcher destroyed within the delay starts no updater, since onDestroy closed none.
        if (isDestroyed()) return;
        try { setupAutoUpdater(); }
        catch (Throwable failure) {
            // Persisted under launcher/auto-patcher, then shown with both flags false, so Check
            // and Channel stay enabled and Update stays disabled.
            VisionDiagnostics.persistFailure(this, "launcher/auto-patcher", failure);
            showUpdateStatus("Auto-patcher tidak aktif: " + concise(failure), false, false);
        }
    }

    /**
     * Advances stable to beta to internal and back to stable; for example, internal becomes stable
     * and a null field counts as stable, so it becomes beta. The choice is saved before the
     * updater is rebuilt, so it persists even if the rebuild fails.
     */
    private void cycleUpdateChannel() {
        String current = updateChannel == null ? "stable" : updateChannel;
        String next = "stable".equals(current) ? "beta"
                : "beta".equals(current) ? "internal" : "stable";
        updateChannel = next;
        preferences.edit().putString("update_channel", next).apply();
        channelButton.setText("Kanal: " + channelLabel(next));
        try {
            setupAutoUpdater();
        } catch (Exception failure) {
            showUpdateStatus("Kanal update gagal: " + concise(failure), false, false);
        }
    }

    /**
     * Maps null or unknown values to Stable, matching the stable fallback in cycleUpdateChannel.
     */
    private static String channelLabel(String channel) {
        return "beta".equals(channel) ? "Beta"
                : "internal".equals(channel) ? "Internal" : "Stable";
    }

    /**
     * Rebuilds the panel from the given stage label, the API level, the recommended device
     * profile, the consecutive crash count and the last saved error. An empty stored stage means
     * no error has been recorded.
     */
    private void refreshDiagnostics(String stage) {
        String lastStage = preferences.getString("last_error_stage", "");
        String lastMessage = preferences.getString("last_error_message", "");
        StringBuilder text = new StringBuilder();
        text.append("DIAGNOSTIK LAUNCHER ").append("0.6.0")
                .append(" (").append(27).append(") | API ")
                .append(Build.VERSION.SDK_INT)
                .append("\nTahap: ").append(stage)
                .append("\nProfil: ")
                .append(DeviceCapabilityProfile.inspect(this).recommendedProfile());
        int crashCount = VisionDiagnostics.consecutiveCrashCount(this);
        // The crash line appears only for a positive count, and from 3 on it is tagged as safe
        // mode active; for example, a count of 2 shows just the number, while 3 adds the tag.
        if (crashCount > 0) text.append("\nCrash beruntun: ").append(crashCount)
                .append(crashCount >= 3 ? " • MODE AMAN AKTIF" : "");
        if (lastStage.isEmpty()) text.append("\nError mesin terakhir: tidak ada");
        else text.append("\nError mesin terakhir [").append(lastStage).append("]: ")
                .append(lastMessage);
        diagnosticView.setText(text.toString());
    }

    /**
     * setTextSize takes the size in scaled pixels, so text follows the user's font scale.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Replaces the current content with a layout that reads no preferences and uses none of the
     * stored views. Its single button always opens the engine with safe_mode true.
     */
    private void buildEmergencyUi(Throwable failure) {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(28), dp(20), dp(20));
        root.setBackgroundColor(Color.rgb(3, 7, 11));
        TextView title = new TextView(this); title.setText("KIM VISION RECOVERY");
        title.setTextSize(25); title.setTextColor(Color.rgb(72, 229, 194));
        root.addView(title, matchWrap());
        TextView error = new TextView(this);
        error.setText("Launcher utama diamankan.\n\nPenyebab: "
                + failure.getClass().getSimpleName() + ": " + concise(failure));
        error.setTextSize(15); error.setTextColor(Color.rgb(255, 196, 92));
        error.setTextIsSelectable(true); root.addView(error, matchWrap());
        Button engine = new Button(this); engine.setAllCaps(false);
        engine.setText("Buka Mesin Deteksi Aman");
        engine.setOnClickListener(v -> startActivity(new Intent(this, MlKitEngineActivity.class)
                .putExtra("safe_mode", true)));
        root.addView(engine, new LinearLayout.LayoutParams(-1, dp(60)));
        setContentView(root);
    }

    /**
     * Falls back to the simple class name when the message is null or only whitespace; for
     * example, a bare NullPointerException yields "NullPointerException".
     */
    private static String concise(Throwable error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty()
                ? error.getClass().getSimpleName() : message;
    }

    private LinearLayout.LayoutParams matchWrap() {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private void applySafeInsets(View root) {
        // Replaces the view's padding with the system window insets on every dispatch and returns
        // them unconsumed; requestApplyInsets asks for a first pass.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
    }

    private int dp(int value) {
        // Converts dp to whole pixels with rounding; for example, 20 dp at density 2.625 is 52.5,
        // which rounds to 53.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
