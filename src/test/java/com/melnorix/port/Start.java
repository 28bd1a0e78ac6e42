package com.melnorix.port;

import android.system.Os;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app's start, not a test: Robolectric plays the engine's host and starts MainActivity (create,
 *  start, resume, window focus), with the native stand-in and the device's part that Robolectric lacks (Host); the app's log goes to the standard output,
 *  then the environment that the setup gave the native half. Run: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Host.prepare();
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        for (String name : new String[]{"COTL_FILES", "COTL_EXTFILES", "COTL_APK", "COTL_LIBDIR",
                "MONO_REFLECTION_SERIALIZER", "COTL_MAX_REFRESH", "COTL_GSC_DIR", "COTL_LOGDIR",
                "COTL_VALIDATE", "COTL_PROBE"})
            System.out.println(name + "=" + Os.getenv(name));
        System.out.println("report folder: " + String.join(", ", new java.io.File(Os.getenv("COTL_LOGDIR")).list()));
    }
}
