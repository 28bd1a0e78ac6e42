package com.melnorix.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** How the last run of the game ended. Each start keeps its pid in the files' «last-run»; the next start
 *  asks Android how that process ended, and a crash, a native crash or an ANR that was not a planned
 *  restart is written into «reports» (beside the test reports):
 *
 *    reports/crash-<time>.txt   reason, description, time of the end and the trace, when there is one
 *
 *  A restart (savesRestart) is planned: its pid is kept in «restarting», and that end is not reported. */
final class CrashReport {
    private static final String TAG = "cotl-java";
    /** the previous run's pid, read by keepLastRun; 0 when there was none */
    private static int sLastPid;

    private CrashReport() {}

    /** Reads the previous run's pid from «last-run», then writes this process's pid there. */
    static void keepLastRun(File files) {
        File f = new File(files, "last-run");
        sLastPid = readPid(f);
        write(f, Integer.toString(android.os.Process.myPid()));
    }

    /** Notes that this run's end is planned, so that the next start does not report it as a crash. */
    static void restarting(Activity a, int pid) {
        write(new File(a.getFilesDir(), "restarting"), Integer.toString(pid));
    }

    /** Writes a report when the last run crashed, else logs how it ended; from API 30 on, as Android
     *  keeps the ends of processes only from then. */
    static void check(Activity a) {
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            //  the mark of a planned restart counts for the run it was made in, and only once
            File mark = new File(a.getFilesDir(), "restarting");
            boolean planned = sLastPid > 0 && readPid(mark) == sLastPid;
            if (mark.exists() && !mark.delete()) Log.w(TAG, "crash: cannot delete " + mark);
            if (sLastPid <= 0) return;
            ActivityManager am = (ActivityManager) a.getSystemService(Activity.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> ends = am.getHistoricalProcessExitReasons(a.getPackageName(), sLastPid, 1);
            if (ends.isEmpty()) {
                Log.i(TAG, "crash: no record of how the last run (process " + sLastPid + ") ended");
                return;
            }
            ApplicationExitInfo end = ends.get(0);
            int reason = end.getReason();
            boolean crash = reason == ApplicationExitInfo.REASON_CRASH
                    || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                    || reason == ApplicationExitInfo.REASON_ANR;
            if (!crash || planned) {
                Log.i(TAG, "crash: the last run (process " + sLastPid + ") ended with reason " + reason
                        + (planned ? ", a planned restart" : "") + ": " + end.getDescription());
                return;
            }
            File root = a.getExternalFilesDir(null);
            if (root == null) root = a.getFilesDir();
            File reports = new File(root, "reports");
            if (!reports.isDirectory() && !reports.mkdirs()) throw new IOException("cannot make " + reports);
            File out = new File(reports, "crash-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
                    .format(new Date()) + ".txt");
            try (OutputStream os = new FileOutputStream(out)) {
                String kind = reason == ApplicationExitInfo.REASON_ANR ? "ANR"
                        : reason == ApplicationExitInfo.REASON_CRASH ? "crash" : "native crash";
                os.write(("process      " + sLastPid + "\n"
                        + "reason       " + reason + " (" + kind + ")\n"
                        + "description  " + end.getDescription() + "\n"
                        + "ended        " + new Date(end.getTimestamp()) + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                //  the trace: a tombstone for a native crash, the threads' stacks for an ANR
                try (InputStream trace = end.getTraceInputStream()) {
                    if (trace != null) {
                        os.write("trace\n".getBytes(StandardCharsets.UTF_8));
                        trace.transferTo(os);
                    }
                }
            }
            Log.i(TAG, "crash: the last run (process " + sLastPid + ") ended in a crash: " + out);
        } catch (Throwable e) {
            Log.w(TAG, "crash: cannot check the last run", e);
        }
    }

    /** the pid kept in «f»; 0 when there is none */
    private static int readPid(File f) {
        if (!f.isFile()) return 0;
        try (FileReader r = new FileReader(f)) {
            char[] buf = new char[16];
            int n = r.read(buf);
            return n > 0 ? Integer.parseInt(new String(buf, 0, n).trim()) : 0;
        } catch (IOException | NumberFormatException e) {
            Log.w(TAG, "crash: cannot read " + f, e);
            return 0;
        }
    }

    /** replaces the content of «f» */
    private static void write(File f, String s) {
        try (FileWriter w = new FileWriter(f)) {
            w.write(s);
        } catch (IOException e) {
            Log.w(TAG, "crash: cannot write " + f, e);
        }
    }
}
