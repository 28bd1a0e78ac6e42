package com.melnorix.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

/** Ends the game's old process, if its pid was passed, and starts MainActivity again in a new task. */
public class RestartActivity extends Activity {
    static final String EXTRA_PID = "pid";
    private static final String TAG = "cotl-java";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // -1 when no pid was passed, which skips the kill
        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        // never kills its own process
        if (pid > 0 && pid != android.os.Process.myPid()) {
            android.os.Process.killProcess(pid);
            //  wait up to 5 s for /proc/<pid> to vanish
            File proc = new File("/proc/" + pid);
            // 100 checks 50 ms apart: at most 5 s
            for (int waited = 0; waited < 100 && proc.exists(); waited++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignore) {
                    // an interrupt ends the wait; the game is started again anyway
                    break;
                }
            }
            Log.i(TAG, "saves: the game's process " + pid
                    + (proc.exists() ? " is still there" : " has ended") + " - starting it again");
        }
        Intent go = new Intent(this, MainActivity.class)
                //  any old task of the game is cleared
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(go);
        finish();
        //  no animation
        overridePendingTransition(0, 0);
        //  this process ends as well
        Runtime.getRuntime().exit(0);
    }
}
