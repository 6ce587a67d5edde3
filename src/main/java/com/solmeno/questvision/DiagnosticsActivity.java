/*
 * Screen showing the VisionDiagnostics report as selectable monospace text inside a ScrollView,
 * with buttons to share it and to clear the log. showReport rebuilds the text from
 * VisionDiagnostics on each call: at creation, after clearing and when sharing. The layout is
 * built in code with dp sizes and padded by the window's system insets.
 */
package com.solmeno.questvision;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows VisionDiagnostics.buildReport, shares it as a bug report and clears the log. */
public final class DiagnosticsActivity extends Activity {
    private TextView reportView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); root.setPadding(dp(20), dp(20), dp(20), dp(20));
        root.setBackgroundColor(Color.rgb(3, 7, 11));
        root.addView(text("DIAGNOSTIK & LAPORAN BUG", 24, Color.rgb(72, 229, 194), true), matchWrap());
        TextView info = text("Laporan tanpa foto, token, atau koordinat. Kirim ke tim KIM bila aplikasi bermasalah.",
                14, Color.rgb(180, 194, 212), false);
        LinearLayout.LayoutParams infoParams = matchWrap(); infoParams.setMargins(0, dp(10), 0, dp(4));
        root.addView(info, infoParams);
        // Clearing runs before showReport, so the view shows the report built from the emptied
        // log.
        addButton(root, "Kirim Laporan Bug", v -> shareReport());
        addButton(root, "Hapus Log Diagnostik", v -> {
            VisionDiagnostics.clear(this);
            showReport();
        });
        reportView = text("", 12, Color.rgb(255, 196, 92), false);
        reportView.setTypeface(Typeface.MONOSPACE);
        reportView.setTextIsSelectable(true);
        LinearLayout.LayoutParams reportParams = matchWrap(); reportParams.setMargins(0, dp(14), 0, 0);
        root.addView(reportView, reportParams);
        // setFillViewport(true) stretches the column to at least the screen height when the report
        // is short.
        ScrollView scrollView = new ScrollView(this); scrollView.setFillViewport(true);
        scrollView.addView(root);
        applySafeInsets(scrollView);
        setContentView(scrollView);
        showReport();
    }

    /**
     * Returns the same text it displays, so shareReport sends exactly what is on screen.
     */
    private String showReport() {
        String report = VisionDiagnostics.buildReport(this);
        reportView.setText(report);
        return report;
    }

    private void shareReport() {
        // A plain-text ACTION_SEND with subject and body lets any app that handles text receive
        // it; the chooser asks the user each time.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Laporan Bug KIM Vision 0.6.0 (27)")
                .putExtra(Intent.EXTRA_TEXT, showReport());
        startActivity(Intent.createChooser(send, "Kirim Laporan Bug"));
    }

    private void addButton(LinearLayout parent, String label, View.OnClickListener listener) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(label);
        button.setTextSize(15); button.setOnClickListener(listener);
        // -1 is MATCH_PARENT width; buttons are a fixed 52 dp tall with 10 dp above.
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
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private void applySafeInsets(View root) {
        // Padding the scroll view by the system window insets keeps content out from under the
        // status and navigation bars; requestApplyInsets asks for the first pass.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density, rounded, so 20 dp at density 2.75 is 55 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
