package com.ixvevex.ocmsshell;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends one timestamped line per call to shell-log.txt in the app's files directory and
 * mirrors it to logcat. Before init only logcat is written; no call ever throws.
 */
final class LogWriter {
    private static final String TAG = "OcmsShell";
    private static final String FILE_NAME = "shell-log.txt";
    private static volatile File logFile;

    private LogWriter() {}

    /** Points the log at the context's files directory; calling it again is harmless. */
    static void init(Context context) {
        try {
            logFile = new File(context.getFilesDir(), FILE_NAME);
        } catch (Exception failure) {
            Log.w(TAG, "log file unavailable: " + failure);
        }
    }

    static File getLogFile() { return logFile; }

    static void write(String tag, String message) {
        String line = tag + ": " + message;
        Log.i(TAG, line);
        File file = logFile;
        if (file == null) return;
        synchronized (LogWriter.class) {
            try (OutputStream out = new FileOutputStream(file, true)) {
                String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                        .format(new Date());
                out.write((stamp + " " + line + "\n").getBytes("UTF-8"));
            } catch (Exception failure) {
                Log.w(TAG, "log write failed: " + failure);
            }
        }
    }
}
