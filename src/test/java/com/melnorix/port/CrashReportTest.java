/*
 * Checks how a start reports the previous run's end. Each test writes a pid into «last-run» and
 * gives Robolectric's ActivityManager an ApplicationExitInfo for that pid. It then starts the app
 * through Host and looks for «crash-» files in the external files' «reports».
 */
package com.melnorix.port;

import static com.melnorix.port.ReportTest.read;
import static com.melnorix.port.ReportTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final File reports = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "reports");

    @Test
    public void aCrashOfTheLastRunIsReported() throws Exception {
        // REASON_CRASH is 4 in ApplicationExitInfo, which is the number the report line below
        // expects.
        lastRun(4242, ApplicationExitInfo.REASON_CRASH);
        Host.start();
        // If no report was written, crashes()[0] throws, because listFiles gives an empty array or
        // null.
        String report = read(crashes()[0]);
        assertTrue(report.contains("reason       4 (crash)\n"));
        assertTrue(report.contains("description  the last run's end\n"));
    }

    @Test
    public void aPlannedRestartAndANormalExitAreNoCrash() throws Exception {
        lastRun(5252, ApplicationExitInfo.REASON_CRASH);
        // The mark names the same pid as «last-run», so this crash counts as planned and is only
        // logged.
        write(new File(files, "restarting"), "5252");
        Host.start();
        // The check deletes the mark whether it matched or not, so a mark counts only once.
        assertFalse(new File(files, "restarting").exists());
        // Writing «last-run» again replaces the pid the first start kept there, and an exit of its
        // own is no crash.
        lastRun(6262, ApplicationExitInfo.REASON_EXIT_SELF);
        Host.start();
        assertEquals(0, crashes().length);
    }

    /** the previous run's pid, as kept in «last-run», and how Android says that it ended */
    private void lastRun(int pid, int reason) throws IOException {
        write(new File(files, "last-run"), Integer.toString(pid));
        ApplicationExitInfo end = new ApplicationExitInfo();
        end.setPid(pid);
        end.setReason(reason);
        // The report's «description» line repeats this text.
        end.setDescription("the last run's end");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).addApplicationExitInfo(end);
    }

    private File[] crashes() {
        // Only files starting with «crash-» count, because the same folder also holds the test
        // reports.
        return reports.listFiles((dir, name) -> name.startsWith("crash-"));
    }
}
