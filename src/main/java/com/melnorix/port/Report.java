package com.melnorix.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A test report of one start of the game: a folder under «reports» in the app's files whose logs are
 *  copied, as they grow, into one text file in Downloads.
 *
 *    reports/<time>/  README.txt, device.txt, sdt.log (the layer), logcat.txt, vulkan-validation.txt,
 *                     memory.txt and whatever else the layer writes there
 *
 *  Every 5 s what each log gained is appended to the report file. If the game is killed, the next start
 *  adds what was still missing. RenderDoc captures («.rdc») stay in the folder and are not copied. */
final class Report {
    private static final String TAG = "cotl-java";
    /** the report folder of this start */
    private static File sDir;
    /** the text file in Downloads that the logs are appended to; null if none could be made */
    private static File sOut;
    /**
     * made by startMemory; until then flush() does nothing
     */
    private static Handler sHandler;
    /** how many bytes of each log are already in the report; kept in the folder's «.done» */
    private static final Map<String, Long> sDone = new HashMap<>();
    /**
     * set when the class is first loaded, so the «+N s» in the report's headers count from then
     * and not from start()
     */
    private static final long T0 = SystemClock.elapsedRealtime();

    /** the order of the logs in the report; the others follow, by name */
    private static final List<String> ORDER = Arrays.asList(
            "README.txt", "device.txt", "sdt.log", "perf.txt", "memory.txt");

    private Report() {}

    /** Makes the report folder of this start and starts collecting; null if no writable folder could be made. */
    static File start(Activity activity) {
        String when = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
                .format(new Date());
        File root = activity.getExternalFilesDir(null);
        if (root == null) root = activity.getFilesDir();
        File reports = new File(root, "reports");
        //  earlier starts whose reports were not finished: add what their logs still had
        finishEarlier(reports);
        File dir = newFolder(reports, when);
        if (dir == null) {
            android.util.Log.e(TAG, "report: no folder could be made");
            return null;
        }
        sDir = dir;
        //  the report file in Downloads, where it can be taken off the phone
        sOut = newFile(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "SDT-report-" + when);
        //  the folder remembers its report file, so that a later start can finish it
        if (sOut != null) write(new File(dir, ".report"), sOut.getAbsolutePath());
        android.util.Log.i(TAG, "report: " + (sOut != null ? sOut : dir));
        //  tell the layer where to write its logs and the validation output
        try {
            // changes this process's environment; only code that reads these variables afterwards
            // sees them
            Os.setenv("COTL_LOGDIR", dir.getAbsolutePath(), true);
            Os.setenv("COTL_VALIDATE", new File(dir, "vulkan-validation.txt").getAbsolutePath(), true);
            //  turns the layer's input probe on
            Os.setenv("COTL_PROBE", "1", true);
        } catch (Exception e) {
            android.util.Log.w(TAG, "report: cannot pass the folder", e);
        }
        write(new File(dir, "README.txt"), readme(dir));
        write(new File(dir, "device.txt"), device(activity));

        //  this process's log from logcat, with the tag cotl silenced
        try {
            // «cotl:S» silences only the tag «cotl» exactly; this class's tag «cotl-java» is
            // another tag and stays in logcat.txt
            String[] argv = {"logcat", "-v", "threadtime",
                    "--pid=" + android.os.Process.myPid(),
                    "-f", new File(dir, "logcat.txt").getAbsolutePath(),
                    "cotl:S", "*:V"};
            sLogcat = Runtime.getRuntime().exec(argv);
        } catch (IOException e) {
            android.util.Log.w(TAG, "report: no logcat", e);
        }

        // must come before the post below, because it makes sHandler, and after sDir is set,
        // because memory.txt goes there
        startMemory(activity);
        //  every 5 s what the logs gained goes into the report
        sHandler.post(new Runnable() {
            public void run() {
                collect();
                // the loop posts itself again, so it runs as long as the report's thread lives
                sHandler.postDelayed(this, 5000);
            }
        });
        return dir;
    }

    /** adds what the logs gained up to now, on the report's thread */
    static void flush() {
        Handler h = sHandler;
        // collect runs only on the report's thread, so sDone is never touched by two threads at
        // once
        if (h != null) h.post(Report::collect);
    }

    /** appends what the logs gained to the report and keeps the progress in «.done» */
    private static void collect() {
        File out = sOut;
        if (out == null || sDir == null) return;
        // the header time is in whole seconds: 125999 ms after T0 gives «+125 s»
        appendNew(sDir, out, sDone, "+" + (SystemClock.elapsedRealtime() - T0) / 1000 + " s");
        //  «.done» is written to a new file and renamed over the old one
        StringBuilder done = new StringBuilder();
        for (Map.Entry<String, Long> e : sDone.entrySet())
            done.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        File real = new File(sDir, ".done"), tmp = new File(sDir, ".done-new");
        //  a leftover of an earlier write must go first
        if (tmp.exists() && !tmp.delete()) return;
        write(tmp, done.toString());
        // renaming replaces «.done» in one step, so a kill leaves either the old progress or the
        // new one, never a half-written file
        if (!tmp.renameTo(real)) android.util.Log.w(TAG, "report: cannot keep the progress in " + real);
    }

    /** place in the report: the logs of ORDER first, the others after them */
    private static int rank(File f) {
        int i = ORDER.indexOf(f.getName());
        // e.g. «sdt.log» gives 2; «logcat.txt» is not in ORDER and gives 5, after all of ORDER
        return i < 0 ? ORDER.size() : i;
    }

    /** appends to «out», in the order of rank, what each log in «dir» has gained since «done»; «done» is updated */
    private static void appendNew(File dir, File out, Map<String, Long> done, String when) {
        File[] all = dir.listFiles();
        if (all == null) return;
        List<File> order = new ArrayList<>(Arrays.asList(all));
        // equal ranks are sorted by name, so the logs outside ORDER come in name order
        order.sort((a, b) -> rank(a) != rank(b) ? Integer.compare(rank(a), rank(b))
                : a.getName().compareTo(b.getName()));
        byte[] buf = new byte[65536];
        // opened in append mode for each round; the report file is never truncated
        try (FileOutputStream os = new FileOutputStream(out, true)) {
            for (File src : order) {
                String name = src.getName();
                //  hidden files, folders and RenderDoc captures are not copied
                if (name.startsWith(".") || !src.isFile() || name.endsWith(".rdc")) continue;
                Long prior = done.get(name);     //  null: not copied yet, from the start
                long were = prior != null ? prior : 0;
                long now = src.length();
                // unchanged logs get no header; a log whose length is at or below the recorded one
                // is skipped until it grows past it
                if (now <= were) continue;
                os.write(("\n===== " + name + " (" + when + ") =====\n")
                        .getBytes(StandardCharsets.UTF_8));
                try (RandomAccessFile r = new RandomAccessFile(src, "r")) {
                    //  only up to the length seen above; what comes later goes in next time
                    r.seek(were);
                    // e.g. were 100 and now 70000: 69900 bytes, read as 65536 and then 4364
                    for (long rest = now - were; rest > 0; ) {
                        int n = r.read(buf, 0, (int) Math.min(buf.length, rest));
                        // the log got shorter while being read; what was copied so far still
                        // counts
                        if (n <= 0) break;
                        os.write(buf, 0, n);
                        rest -= n;
                    }
                    //  how far the log is in the report now
                    done.put(name, r.getFilePointer());
                }
            }
        } catch (IOException e) {
            // a failing log ends this round; the logs before it are already recorded in «done»
            android.util.Log.w(TAG, "report: cannot add to " + out, e);
        }
    }

    /** for every earlier folder still marked with «.report»: appends to its report file what is not in it yet
     *  and removes the mark */
    private static void finishEarlier(File reports) {
        File[] starts = reports.listFiles();
        if (starts == null) return;
        for (File dir : starts) {
            File link = new File(dir, ".report");
            if (!link.isFile()) continue;
            try {
                // read() ends every line with '\n', which trim removes from the path
                File out = new File(read(link).trim());
                Map<String, Long> done = new HashMap<>();
                File doneF = new File(dir, ".done");
                if (doneF.isFile()) for (String row : read(doneF).split("\n")) {
                    String[] cells = row.split("\t");
                    // a row that is not a number throws; the catch below then leaves «.report»,
                    // and the folder is tried again at the next start
                    if (cells.length == 2) done.put(cells[0], Long.parseLong(cells[1]));
                }
                //  only if the report file is still there
                if (out.isFile()) appendNew(dir, out, done,
                        "the rest, added at the next start");
                //  the folder is not finished again at the next start
                if (!link.delete())
                    android.util.Log.w(TAG, "report: cannot mark " + dir + " finished");
            } catch (Exception e) {
                android.util.Log.w(TAG, "report: cannot finish " + dir, e);
            }
        }
    }

    //  ---------------------------------------------------------------------------------------------------- helpers

    private static Process sLogcat;

    private static String read(File f) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader rd = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = rd.readLine()) != null) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /** a new empty file «name.txt» in dir, or «name_N.txt» with the first free N; null if none could be made. */
    private static File newFile(File dir, String name) {
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            // tries «name.txt», then «name_2.txt» up to «name_99.txt»; with all of them taken the
            // result is null
            for (int i = 1; i < 100; i++) {
                File f = new File(dir, (i == 1 ? name : name + "_" + i) + ".txt");
                // createNewFile makes the file only if it does not exist, so an existing report is
                // never reused
                if (f.createNewFile()) return f;
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "report: " + dir + " is not writable", e);
        }
        return null;
    }

    /** a new folder «name» in reports, or «name_N» with the first free N, checked by writing a file into it;
     *  null if that fails */
    private static File newFolder(File reports, String when) {
        try {
            if (!reports.isDirectory() && !reports.mkdirs()) return null;
            for (int i = 1; i < 100; i++) {
                File dir = new File(reports, i == 1 ? when : when + "_" + i);
                if (dir.exists()) continue;
                // a failing mkdir ends the search rather than trying the next name
                if (!dir.mkdir()) return null;
                File probe = new File(dir, ".write-test");
                // a folder that takes no file makes this throw, and the call gives null
                try (FileWriter w = new FileWriter(probe)) {
                    w.write("ok");
                }
                if (!probe.delete()) android.util.Log.w(TAG, "report: cannot delete " + probe);
                return dir;
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, "report: " + reports + " is not writable", e);
        }
        return null;
    }

    /**
     * always appends; callers that need fresh content write into a new file
     */
    private static void write(File f, String s) {
        try (FileWriter w = new FileWriter(f, true /* append */)) {
            w.write(s);
        } catch (IOException e) {
            android.util.Log.w(TAG, "report: cannot write " + f, e);
        }
    }

    private static String readme(File dir) {
        return "Sonic Dream Team (Android port) - test report of one start of the game\n"
                + "This file only grows: every few seconds what each log gained is added at its end, under a header with\n"
                + "the log's name and the seconds since the start. The logs themselves: " + dir + "\n\n"
                + "device.txt              the phone, Android, memory, screen, Vulkan, the build\n"
                + "sdt.log                the layer's log: loading, patches, C# exceptions (cxx: throw ...),\n"
                + "                        once a second the input probe (probe: ...) and the frame rate\n"
                + "logcat.txt              this process's Android log: Unity's messages and errors\n"
                + "vulkan-validation.txt   the Vulkan validation layer: every graphics error and warning\n"
                + "memory.txt              every 30 s: memory of the game (PSS, native, graphics, Java)\n"
                + "ui-N.txt                the screen's UI when it changed: every visible element, its shader, colour, texture\n"
                + "hang-N.txt              written when the game stops making frames: every thread's stack\n"
                + "geom: (in sdt.log)      every problem of the vertex input found (geomcheck.c); Volume Down pressed twice\n"
                + "                        marks the moment (MARK) and logs that frame's draws\n"
                + "frame_*.rdc             the RenderDoc build: the marked frame's capture; not in this text file\n";
    }

    private static String device(Activity a) {
        StringBuilder sb = new StringBuilder();
        sb.append("time         ").append(new Date()).append('\n');
        sb.append("device       ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(", ").append(Build.HARDWARE).append(")\n");
        if (Build.VERSION.SDK_INT >= 31)
            sb.append("soc          ").append(Build.SOC_MANUFACTURER).append(' ')
                    .append(Build.SOC_MODEL).append('\n');
        sb.append("android      ").append(Build.VERSION.RELEASE).append(" (API ")
                .append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("abi          ").append(String.join(",", Build.SUPPORTED_ABIS)).append('\n');
        sb.append("page size    ").append(Os.sysconf(OsConstants._SC_PAGESIZE)).append('\n');

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills sizes in bytes; >> 20 gives MB, e.g. 8589934592 >> 20 = 8192
        ActivityManager am = (ActivityManager) a.getSystemService(Activity.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        sb.append("memory       total ").append(mi.totalMem >> 20).append(" MB, available ")
                .append(mi.availMem >> 20).append(" MB, low-memory threshold ")
                .append(mi.threshold >> 20).append(" MB, app limit ")
                .append(am.getLargeMemoryClass()).append(" MB (Java)\n");

        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        sb.append("screen       ").append(dm.widthPixels).append('x').append(dm.heightPixels)
                .append(", ").append(dm.densityDpi).append(" dpi, ")
                .append(a.getWindowManager().getDefaultDisplay().getRefreshRate()).append(" Hz\n");

        PackageManager pm = a.getPackageManager();
        for (FeatureInfo f : pm.getSystemAvailableFeatures()) {
            if (f.name == null) continue;
            // the version is packed: major from bit 22, minor in bits 12..21; 0x401000 gives «1.1»
            if (f.name.equals(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION))
                sb.append("vulkan       ").append(f.version >> 22).append('.')
                        .append((f.version >> 12) & 0x3ff).append('\n');
            if (f.name.equals(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL))
                sb.append("vulkan level ").append(f.version).append('\n');
        }
        try {
            sb.append("app          ").append(pm.getPackageInfo(a.getPackageName(), 0).versionName)
                    .append(", test build\n");
        } catch (PackageManager.NameNotFoundException e) {
            sb.append("app          ?\n");
        }
        return sb.toString();
    }

    /** starts the report's thread; every 30 s a row of the game's memory goes into memory.txt */
    private static void startMemory(Activity activity) {
        // the thread is never quit; it lives as long as the process
        HandlerThread ht = new HandlerThread("cotl-report");
        ht.start();
        sHandler = new Handler(ht.getLooper());
        File out = new File(sDir, "memory.txt");
        long t0 = SystemClock.elapsedRealtime();
        write(out, "seconds  pss_MB  native_heap_MB  graphics_MB  java_heap_MB  rss_MB\n");
        sHandler.post(new Runnable() {
            long peak;

            public void run() {
                Debug.MemoryInfo mi = new Debug.MemoryInfo();
                Debug.getMemoryInfo(mi);
                // getTotalPss is in kB; /1024 gives MB
                long pss = mi.getTotalPss() / 1024;
                peak = Math.max(peak, pss);
                // the graphics figure is in kB, and may be absent, which shows as «?»
                String gfx = mi.getMemoryStat("summary.graphics");
                // Java heap in use = allocated minus free, in MB
                long heap = (Runtime.getRuntime().totalMemory()
                        - Runtime.getRuntime().freeMemory()) >> 20;
                write(out, String.format(Locale.US,
                        "%7d  %6d  %14d  %11s  %12d  %6s   peak pss %d\n",
                        (SystemClock.elapsedRealtime() - t0) / 1000, pss,
                        Debug.getNativeHeapAllocatedSize() >> 20,
                        gfx != null ? Long.toString(Long.parseLong(gfx) / 1024) : "?",
                        heap, rss(), peak));
                sHandler.postDelayed(this, 30000);
            }
        });
    }

    /** a lighter memory log: every 30 s PSS, RSS, native heap, swap, thermal status and battery temperature
     *  into «out»; every 10 s a row of system figures goes to the native side; the battery draw is
     *  sampled once a second */
    private static void startMemoryLight(Activity activity, Handler h, File out, long t0) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        Context app = activity.getApplicationContext();
        write(out, "seconds  pss_MB  rss_MB  native_heap_MB  swap_pss_MB  thermal(0 none..6 shutdown)  battery_C\n");
        ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // all three loops below run on «h», so this array is only touched by one thread
        double[] draw = {0, 0, 0}; // 0 -- sum of the sampled power in W; 1 -- number of samples; 2 -- the phone was plugged in
        h.post(new Runnable() {
            public void run() {
                Intent bat = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (bm != null && bat != null) {
                    int current = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                    if (current != 0 && current != Integer.MIN_VALUE) {
                        double i = Math.abs(current); // the current, in µA
                        // e.g. 450 is taken as 450 mA = 450000 µA
                        if (i < 20_000) i *= 1000; // small values are taken as mA
                        // µA·1e-6 = A; the voltage is in mV
                        draw[0] += i * 1e-6 * bat.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) * 1e-3;
                        draw[1]++;
                    }
                    //  while charging the current says nothing about the game's draw
                    if (bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) draw[2] = 1;
                }
                h.postDelayed(this, 1000);
            }
        });
        h.post(new Runnable() {
            float gfx = -1;
            int n;

            public void run() {
                // 0 thermal status, 1 thermal headroom, 2 battery °C, 3 available MB, 4 low
                // memory, 5 threshold MB, 6 graphics MB, 7 average draw in W; entries not filled
                // stay 0
                float[] row = new float[8]; //  -1: not known; row[7] -2: the phone was charging
                // a single plugged-in sample during the period marks the whole period -2
                row[7] = draw[2] != 0 ? -2 : (draw[1] > 0 ? (float) (draw[0] / draw[1]) : -1);
                draw[2] = 0;
                draw[1] = 0;
                draw[0] = 0; //  the next period starts
                // with a row every 10 s this reads every 60 s; the first run (n = 0) reads at once
                if (n++ % 6 == 0) {//  the graphics memory only every 6th time, once a minute
                    Debug.MemoryInfo mi = new Debug.MemoryInfo();
                    Debug.getMemoryInfo(mi);
                    String gfx = mi.getMemoryStat("summary.graphics");
                    // the value is kept, so rows in between repeat the last reading; -1 until the
                    // first one
                    if (gfx != null) this.gfx = Long.parseLong(gfx) / 1024.0f;
                }
                row[6] = gfx;
                if (Build.VERSION.SDK_INT >= 29 && pm != null) row[0] = pm.getCurrentThermalStatus();
                if (Build.VERSION.SDK_INT >= 30 && pm != null) {
                    // NaN where no forecast can be made, which becomes -1
                    float hr = pm.getThermalHeadroom(10); //  forecast for 10 s ahead
                    row[1] = Float.isNaN(hr) ? -1 : hr;
                }
                Intent bat = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (bat != null)
                    row[2] = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f; //  battery temperature, °C
                if (am != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    row[3] = mi.availMem >> 20;
                    row[4] = mi.lowMemory ? 1 : 0;
                    row[5] = mi.threshold >> 20;
                }
                try {
                    // catching Throwable also catches the error of a native method that is not
                    // linked
                    MainActivity.nativePerfSys(row); // the native side may be missing
                } catch (Throwable ignore) {}
                h.postDelayed(this, 10_000);
            }
        });
        h.post(new Runnable() {
            public void run() {
                long[] rl = rollup();
                // -1 where the thermal status cannot be read
                int thermal = Build.VERSION.SDK_INT >= 29 && pm != null ? pm.getCurrentThermalStatus() : -1;
                Intent bat = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                float bt = bat != null ? bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f : -1; //  battery temperature, °C
                write(out, String.format(Locale.US,
                        "%7d  %6d  %6d  %14d  %11d  %26d  %9.1f\n",
                        (SystemClock.elapsedRealtime() - t0) / 1000,
                        rl[0] >> 10, rl[1] >> 10, Debug.getNativeHeapAllocatedSize() >> 20, rl[2] >> 10, thermal, bt));
                h.postDelayed(this, 30_000);
            }
        });
    }

    /** {PSS, RSS, swap PSS} of the process from smaps_rollup, in kB (0 where not found) */
    private static long[] rollup() {
        long[] r = {0, 0, 0};
        try (BufferedReader rd = new BufferedReader(new FileReader("/proc/self/smaps_rollup"))) {
            for (String line; (line = rd.readLine()) != null; ) {
                // «Pss:» is told apart from «Pss_Anon:» and «SwapPss:» by the prefix with its
                // colon; other lines with digits match no prefix and are ignored
                String v = line.replaceAll("[^0-9]", ""); //  «Pss:          12345 kB» -> «12345»
                if (v.isEmpty()) continue;
                if (line.startsWith("Pss:")) r[0] = Long.parseLong(v);
                else if (line.startsWith("Rss:")) r[1] = Long.parseLong(v);
                else if (line.startsWith("SwapPss:")) r[2] = Long.parseLong(v);
            }
        } catch (Exception ignore) {}
        return r;
    }

    private static String rss() {
        try (BufferedReader rd = new BufferedReader(new FileReader("/proc/self/status"))) {
            for (String line; (line = rd.readLine()) != null; )
                if (line.startsWith("VmRSS:"))
                    return Long.toString(Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024);
        } catch (Exception ignore) {}
        return "?";
    }
}
