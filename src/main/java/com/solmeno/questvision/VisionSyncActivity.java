/*
 * Builds a screen in code for pairing the device with a server and starting a metadata upload, and
 * VisionSyncClient does the actual work. onCreate makes the stores and the client, with showStatus
 * as the client's callback, then builds the views and shows the first status. showStatus ignores
 * calls that arrive before statusView exists. The busy and enrolled flags in each status decide
 * which controls are enabled. onDestroy closes the client.
 */
package com.solmeno.questvision;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Small foreground screen for one-time pairing and manual metadata upload. */
public final class VisionSyncActivity extends Activity {
    private VisionSyncClient syncClient;
    private EditText serverInput;
    private EditText codeInput;
    private TextView statusView;
    private Button enrollButton;
    private Button syncButton;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        ObjectKnowledgeStore knowledge = new ObjectKnowledgeStore(this, false);
        VisionCredentialStore credentials = new VisionCredentialStore(this);
        // The client reports progress through showStatus with a message, a busy flag and an
        // enrolled flag.
        syncClient = new VisionSyncClient(this, knowledge, credentials, this::showStatus);
        // The views must exist before the first showStatus, or its early return would drop the
        // initial message.
        buildUi(credentials.serverUrl());
        showStatus(syncClient.enrollmentSummary(), false, syncClient.enrolledQuietly());
    }

    private void buildUi(String savedServerUrl) {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(dp(20), dp(20), dp(20), dp(20));
        screen.setBackgroundColor(Color.rgb(3, 7, 11));

        TextView title = text("SINKRONISASI DATABASE KIM", 22, Color.rgb(72, 229, 194), true);
        screen.addView(title, matchWrap());
        TextView notice = text("Hanya metadata inventaris yang dikirim. Foto, depth, dan model 3D tidak ikut.",
                14, Color.rgb(190, 205, 220), false);
        LinearLayout.LayoutParams noticeParams = matchWrap();
        noticeParams.setMargins(0, dp(8), 0, dp(14));
        screen.addView(notice, noticeParams);

        serverInput = new EditText(this);
        serverInput.setHint("https://server-kim");
        // Pre-filled with the saved server address, so pairing again needs only a new code.
        serverInput.setText(savedServerUrl);
        serverInput.setSingleLine(true);
        serverInput.setTextColor(Color.WHITE);
        serverInput.setHintTextColor(Color.rgb(130, 145, 160));
        serverInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        screen.addView(serverInput, matchWrap());

        codeInput = new EditText(this);
        codeInput.setHint("Kode enrollment satu kali");
        codeInput.setSingleLine(true);
        codeInput.setTextColor(Color.WHITE);
        codeInput.setHintTextColor(Color.rgb(130, 145, 160));
        // The visible-password variation shows the code as typed and turns off text suggestions.
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        screen.addView(codeInput, matchWrap());

        // Raw field text is passed on, and checking it is left to enroll.
        enrollButton = button("Hubungkan Perangkat", view -> syncClient.enroll(
                serverInput.getText().toString(), codeInput.getText().toString()));
        LinearLayout.LayoutParams enrollParams = matchWrap();
        enrollParams.setMargins(0, dp(12), 0, 0);
        screen.addView(enrollButton, enrollParams);

        syncButton = button("Sinkronkan Metadata Sekarang", view -> syncClient.syncNow());
        LinearLayout.LayoutParams syncParams = matchWrap();
        syncParams.setMargins(0, dp(10), 0, 0);
        screen.addView(syncButton, syncParams);

        statusView = text("Menyiapkan...", 14, Color.rgb(190, 205, 220), false);
        statusView.setTypeface(Typeface.MONOSPACE);
        statusView.setTextIsSelectable(true);
        LinearLayout.LayoutParams statusParams = matchWrap();
        statusParams.setMargins(0, dp(18), 0, 0);
        screen.addView(statusView, statusParams);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(screen);
        applySafeInsets(scroll);
        setContentView(scroll);
    }

    private void showStatus(String message, boolean busy, boolean enrolled) {
        if (statusView == null) return;
        statusView.setText(message);
        // A message holding either marker word, in any case, is shown in the warning color, and
        // all other messages are grey.
        statusView.setTextColor(message.toLowerCase().contains("gagal")
                || message.toLowerCase().contains("tertahan")
                ? Color.rgb(255, 120, 160) : Color.rgb(190, 205, 220));
        // Example: busy false and enrolled true enables both buttons, disables both inputs and
        // clears the code. Busy true disables all four controls.
        enrollButton.setEnabled(!busy);
        syncButton.setEnabled(!busy && enrolled);
        serverInput.setEnabled(!busy && !enrolled);
        codeInput.setEnabled(!busy && !enrolled);
        if (enrolled) codeInput.setText("");
    }

    @Override protected void onDestroy() {
        // The null check covers onDestroy running after onCreate failed before the client was
        // assigned.
        if (syncClient != null) syncClient.close();
        super.onDestroy();
    }

    private Button button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(listener);
        button.setMinHeight(dp(54));
        return button;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private LinearLayout.LayoutParams matchWrap() {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each view gets full width and its
        // content's height.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private void applySafeInsets(View root) {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Padding the scroll view by the system window insets keeps content clear of the
            // system bars, and the insets are returned unconsumed.
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Requests a new insets pass so the listener runs even if insets were sent before it was
        // set.
        root.requestApplyInsets();
    }

    private int dp(int value) {
        // Converts dp to pixels. Example: at density 2.625, 20 dp is 52.5, which rounds to 53 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
