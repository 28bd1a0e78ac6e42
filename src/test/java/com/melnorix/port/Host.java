package com.melnorix.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The part of the device that Robolectric lacks and the app reads at its start: a Vulkan feature, the
 *  native library folder, display modes of 60, 90 and 120 Hz, and one gamepad (id 7); and what the
 *  tests read back from the native stand-in's log. */
final class Host {
    static final int PAD = 7;

    static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        vulkan.version = 0x401000;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(vulkan);
        app.getApplicationInfo().nativeLibraryDir = new File(app.getApplicationInfo().dataDir, "lib").getPath();
        Display.Mode cur = ShadowDisplay.getDefaultDisplay().getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, w, h, 60),
                new Display.Mode(2, w, h, 90), new Display.Mode(3, w, h, 120));
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(PAD).setName("Test Pad").setVendorId(0x45e).setProductId(0x2e0)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0)
                .build());
    }

    /** the app started as the host starts it: create, start, resume */
    static ActivityController<MainActivity> start() {
        prepare();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** what the native stand-in has received, in order */
    static List<String> natives() {
        return log(NativeStandIn.TAG);
    }

    static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    /** the first native call that starts with «prefix», waited for up to 5 s; null if none came */
    static String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(50))
            for (String call : natives()) if (call.startsWith(prefix)) return call;
        return null;
    }
}
