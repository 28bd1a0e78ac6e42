/*
 * Checks the test report that a start collects. Each start makes a folder in the external files'
 * «reports» holding README.txt and device.txt, and a copy of the report appears in the public
 * Downloads folder. An unfinished report from an earlier start, with «.report» naming its output
 * and «.done» the bytes already copied per file, is expected to get its rest at the next start.
 * The read and write helpers here are shared with the other test classes.
 */
package com.melnorix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Report keeps what it has collected for the life of the process, as the game starts once in it: the
 *  collection is checked at the first start of this JVM (surefire gives each test class its own). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final File reports = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "reports");

    /**
     * «aS» sorts before «an», so this test runs first and sees only its own start's folder.
     */
    @Test
    public void aStartCollectsItsTestReportInDownloads() throws Exception {
        Host.start();
        File[] starts = reports.listFiles();
        assertEquals(1, starts.length);
        assertTrue(new File(starts[0], "README.txt").isFile());
        // Host's Vulkan version 0x401000 packs major 1 and minor 1 (major << 22, minor << 12),
        // which is why this line reads 1.1.
        assertTrue(read(new File(starts[0], "device.txt")).contains("vulkan       1.1\n"));
        File[] out = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, out.length);
        // The Downloads copy is filled in after the start returns, so it is polled for up to 5 s.
        for (int i = 0; i < 100 && !read(out[0]).contains("===== device.txt"); i++) Thread.sleep(50);
        assertTrue(read(out[0]).contains("===== device.txt"));
    }

    @Test
    public void anUnfinishedReportGetsTheRestAtTheNextStart() throws Exception {
        File earlier = new File(reports, "earlier"), out = new File(files, "earlier-report.txt");
        assertTrue(earlier.mkdirs());
        write(new File(earlier, ".report"), out.getAbsolutePath());
        write(new File(earlier, "sdt.log"), "copied\nlate\n");
        // The 7 bytes of «copied\n» are already in the output, so only «late\n» is added, under
        // its own heading.
        write(new File(earlier, ".done"), "sdt.log\t7\n");
        write(out, "copied\n");
        Host.start();
        assertEquals("copied\n\n===== sdt.log (the rest, added at the next start) =====\nlate\n", read(out));
        // Once its rest has been added, the earlier folder no longer names an output.
        assertFalse(new File(earlier, ".report").exists());
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File f, String s) throws IOException {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
