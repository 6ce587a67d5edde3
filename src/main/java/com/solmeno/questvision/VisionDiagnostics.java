/*
 * Records failures and events for a diagnostic report, using two stores. A SharedPreferences file
 * holds the last error and a crash-loop counter, and a JSON-lines file under the app's files
 * directory holds events. installGlobalHandler routes uncaught exceptions to persistFailure, which
 * raises the counter when crashes fall within ten minutes of each other. shouldUseSafeMode reads
 * that counter, and markEngineUiReady sets it back to zero. buildReport joins device data, the
 * stored last error and the tail of the event log. Appending, trimming and clearing the log all
 * take the shared LOCK.
 */
package com.solmeno.questvision;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class VisionDiagnostics {
    private static final String PREFERENCES = "quest_vision";
    /**
     * Compared against the file length after each append. Past this size the log is rewritten to
     * keep only its newest half.
     */
    private static final int MAX_LOG_CHARS = 256 * 1024;
    /**
     * The report includes at most the newest 64K characters of the log.
     */
    private static final int REPORT_LOG_CHARS = 64 * 1024;
    private static final Object LOCK = new Object();
    /**
     * Guarded by LOCK. A second install would otherwise wrap the handler inside itself, and every
     * crash would be stored twice.
     */
    private static boolean installed;
    /**
     * Ten minutes, which is 600,000 ms.
     */
    private static final long CRASH_LOOP_WINDOW_MS = 10L * 60_000L;

    private VisionDiagnostics() { }

    public static void installGlobalHandler(Context context) {
        synchronized (LOCK) {
            if (installed) return;
            Context app = context.getApplicationContext();
            // The earlier handler is kept and called after the failure is stored, so whatever
            // handling was installed before still runs.
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                persistFailure(app, "uncaught/" + thread.getName(), throwable);
                if (previous != null) previous.uncaughtException(thread, throwable);
            });
            installed = true;
        }
    }

    public static void persistFailure(Context context, String stage, Throwable throwable) {
        String message = throwable == null ? "unknown failure" : concise(throwable);
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long previousCrashTime = prefs.getLong("last_crash_epoch_ms", 0L);
        // Example: with the last crash 5 minutes ago and a stored count of 2, the count becomes 3,
        // but 11 minutes later it resets to 1. On the first crash ever the stored time is 0, so
        // the gap is huge and the count starts at 1.
        int crashCount = now - previousCrashTime <= CRASH_LOOP_WINDOW_MS
                ? prefs.getInt("consecutive_crash_count", 0) + 1 : 1;
        // commit writes synchronously, so the record reaches storage before the chained handler
        // runs, and that handler may end the process.
        prefs.edit()
                .putString("last_error_stage", stage)
                .putString("last_error_message", message)
                .putString("last_error_time", isoTimestamp())
                .putLong("last_crash_epoch_ms", now)
                .putInt("consecutive_crash_count", crashCount)
                .commit();
        try {
            JSONObject event = baseEvent("failure", stage);
            event.put("exception", throwable == null
                    ? "unknown" : throwable.getClass().getName());
            event.put("message", message);
            event.put("stack", throwable == null ? "" : boundedStack(throwable));
            append(context, event);
        } catch (Exception ignored) {}
    }

    /** Safe mode applies after three or more crashes within the crash loop window. */
    public static boolean shouldUseSafeMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        long age = System.currentTimeMillis() - prefs.getLong(
                "last_crash_epoch_ms", 0L);
        // The check age >= 0 rejects a stored time in the future, for example after the clock
        // moves back. A count of 3 stored 4 minutes ago gives true, but the same count 11 minutes
        // ago gives false.
        return age >= 0L && age <= CRASH_LOOP_WINDOW_MS
                && prefs.getInt("consecutive_crash_count", 0) >= 3;
    }

    public static int consecutiveCrashCount(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getInt("consecutive_crash_count", 0);
    }

    public static void markEngineUiReady(Context context) {
        // Only the counter is reset here, and the last crash time and last error stay for the
        // report. apply writes in the background because the app is running normally at this
        // point.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putInt("consecutive_crash_count", 0)
                .putLong("last_engine_ready_epoch_ms", System.currentTimeMillis())
                .apply();
        recordEvent(context, "engine_ui_ready", "crash loop counter cleared");
    }

    public static void recordEvent(Context context, String event, String details) {
        try {
            append(context, baseEvent(event, details));
        } catch (Exception ignored) {}
    }

    public static String buildReport(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        DeviceCapabilityProfile capabilities =
                DeviceCapabilityProfile.inspect(context);
        StringBuilder report = new StringBuilder();
        report.append("KIM VISION DIAGNOSTIC REPORT\n");
        report.append("Generated: ").append(isoTimestamp()).append('\n');
        report.append("App: com.solmeno.visionmobile 0.6.0 (27)\n");
        report.append("Build flavor: mobile\n");
        report.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" API ").append(Build.VERSION.SDK_INT).append('\n');
        report.append("Device: ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append('\n');
        report.append("Capabilities: ").append(capabilities.summary())
                .append('\n');
        report.append("Recommended profile: ")
                .append(capabilities.recommendedProfile()).append('\n');
        report.append("Hardware utilization: ")
                .append(capabilities.utilizationPlan()).append('\n');
        report.append("Last stage: ").append(prefs.getString(
                "last_error_stage", "none")).append('\n');
        report.append("Last error: ").append(prefs.getString(
                "last_error_message", "none")).append('\n');
        report.append("Last error time: ").append(prefs.getString(
                "last_error_time", "none")).append('\n');
        report.append("\nRECENT EVENTS (no images, tokens, or coordinates)\n");
        // The tail is cut to REPORT_LOG_CHARS and starts on a whole line. When no log file exists,
        // it reads "no events".
        report.append(readTail(logFile(context), REPORT_LOG_CHARS));
        return report.toString();
    }

    public static void clear(Context context) {
        // Only the three last-error keys are removed, and the crash counter and crash time are
        // left as they are.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .remove("last_error_stage").remove("last_error_message")
                .remove("last_error_time").apply();
        synchronized (LOCK) {
            File file = logFile(context);
            // If deletion fails, the file is truncated to empty instead, so old events are gone
            // either way.
            if (file.exists() && !file.delete()) {
                try (FileWriter writer = new FileWriter(file, false)) {
                    writer.write("");
                } catch (IOException ignored) {}
            }
        }
    }

    private static JSONObject baseEvent(String event, String details) throws Exception {
        JSONObject value = new JSONObject();
        value.put("timestamp", isoTimestamp());
        value.put("event", event);
        value.put("details", details == null ? "" : details);
        value.put("app_version", "0.6.0");
        value.put("api", Build.VERSION.SDK_INT);
        value.put("thread", Thread.currentThread().getName());
        return value;
    }

    private static void append(Context context, JSONObject value) {
        synchronized (LOCK) {
            File file = logFile(context);
            File parent = file.getParentFile();
            // When the directory cannot be created, the event is dropped without error.
            if (parent != null && !parent.exists() && !parent.mkdirs()) return;
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(value.toString());
                writer.write('\n');
            } catch (IOException ignored) {}
            // Example: after an append the file is 270,000 bytes, so readTail keeps at most
            // 131,072 characters starting on a full line, and that text replaces the file.
            if (file.length() > MAX_LOG_CHARS) {
                String tail = readTail(file, MAX_LOG_CHARS / 2);
                try (FileWriter writer = new FileWriter(file, false)) {
                    writer.write(tail);
                } catch (IOException ignored) {}
            }
        }
    }

    private static File logFile(Context context) {
        return new File(new File(context.getFilesDir(), "diagnostics"),
                "events.jsonl");
    }

    private static String readTail(File file, int maxChars) {
        if (!file.exists()) return "no events\n";
        StringBuilder value = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                value.append(line).append('\n');
                if (value.length() > maxChars) {
                    // Drops the oldest characters down to maxChars, then up to the next newline so
                    // the buffer starts on a whole line. The result can be a little shorter than
                    // maxChars, and the whole file is still read line by line.
                    value.delete(0, Math.max(0, value.length() - maxChars));
                    int firstLine = value.indexOf("\n");
                    if (firstLine >= 0) value.delete(0, firstLine + 1);
                }
            }
        } catch (IOException failure) {
            return "diagnostic log unavailable: "
                    + failure.getClass().getSimpleName() + '\n';
        }
        return value.toString();
    }

    private static String boundedStack(Throwable throwable) {
        StringWriter buffer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(buffer));
        String value = buffer.toString();
        // The stack text is capped at 12,000 characters so that one event cannot fill the log.
        return value.length() <= 12_000 ? value : value.substring(0, 12_000);
    }

    private static String concise(Throwable throwable) {
        String message = throwable.getMessage();
        // Example: an IllegalStateException with message "x" gives "IllegalStateException: x", and
        // a null or blank message gives "no message".
        return throwable.getClass().getSimpleName() + ": "
                + (message == null || message.trim().isEmpty()
                ? "no message" : message);
    }

    private static String isoTimestamp() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // events come from any thread. Times are in UTC with a literal Z.
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
