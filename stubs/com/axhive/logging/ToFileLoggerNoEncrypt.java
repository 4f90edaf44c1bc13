// Stand-in for com.axhive.logging.ToFileLoggerNoEncrypt (not served by a reachable registry): plain-text daily log files.
package com.axhive.logging;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Appends log lines to getExternalFilesDir(null)/logs/log_yyyyMMdd.txt. */
public class ToFileLoggerNoEncrypt extends Log {

    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    @Override
    protected synchronized void write(int priority, String tag, String msg, Throwable t) {
        File dir = logDir();
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            return;
        }
        Date now = new Date();
        try (Writer out = new FileWriter(new File(dir, "log_" + dayFormat.format(now) + ".txt"), true)) {
            out.write(timeFormat.format(now) + ' ' + "VDIWEA".charAt(Math.max(0, Math.min(5, priority - 2)))
                    + '/' + tag + ": " + msg + '\n');
            if (t != null) {
                out.write(android.util.Log.getStackTraceString(t) + '\n');
            }
        } catch (IOException e) {
            android.util.Log.w("ToFileLoggerNoEncrypt", "cannot write log file", e);
        }
    }

    public synchronized List<File> listLogFiles() {
        File dir = logDir();
        File[] files = dir == null ? null : dir.listFiles();
        List<File> result = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        result.sort(null);
        return result;
    }

    private static File logDir() {
        Application app = LogFactory.app();
        File base = app == null ? null : app.getExternalFilesDir(null);
        return base == null ? null : new File(base, "logs");
    }
}
