/*
 * Connects the Unity game activity to its native half. In onCreate, before Unity starts, it
 * exports paths and switches as environment variables, copies pipeline-state assets and removes a
 * left-over file. It then keeps the native side told about gamepads, calls, pause and resume, and
 * key and axis input, all through static native methods. Statics and the native side call in
 * through sActivity, which holds the running instance from onCreate until onDestroy. They use it
 * for the screen's refresh mode, the save picker and a restart. Listeners for input devices and
 * the audio mode are registered in watchPads and watchCalls and removed in onDestroy.
 */
package com.melnorix.port;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerActivity;

import io.avm.r7.s;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {
    private static final String TAG = "cotl-java";

    private static native void nativePadKey(int deviceId, int keyCode, boolean down);
    private static native void nativePadMotion(int deviceId, float[] axes);

    // The gamepad axes sent to the native half, in this order.
    private static final int[] PAD_AXES = {
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_RX, MotionEvent.AXIS_RY,
            MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS
    };
    /**
     * Reused buffer for every gamepad motion event, filled in PAD_AXES order, so index 0 is AXIS_X
     * and index 11 is AXIS_GAS.
     */
    private final float[] padAxes = new float[PAD_AXES.length];
    // The running activity, for calls that come from the native half.
    private static volatile MainActivity sActivity;
    /**
     * Event time of the last first Volume Down press, in milliseconds; 0 means no press is waiting
     * for a second one.
     */
    private long lastVolumeDown;
    // Whether a call is going on right now.
    private boolean inCall;
    private long lastMotionLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The native half reads these paths and switches from the environment before the game starts.
        try {
            // All preparation shares one try, so a failure skips the remaining steps but the game
            // still starts below.
            File files = getFilesDir();
            Os.setenv("COTL_FILES", files.getAbsolutePath(), true);
            CrashReport.keepLastRun(files);
            File ext = getExternalFilesDir(null);
            if (ext != null)
                Os.setenv("COTL_EXTFILES", ext.getAbsolutePath(), true);
            Os.setenv("COTL_APK", getApplicationInfo().sourceDir, true);
            Os.setenv("COTL_LIBDIR", getApplicationInfo().nativeLibraryDir, true);
            Os.setenv("MONO_REFLECTION_SERIALIZER", "yes", true);

            maxRefreshRate();
            pipelineStates(files);
            // A left-over UnityFramework file is removed.
            File unityFramework = new File(files, "UnityFramework");
            if (unityFramework.exists() && !unityFramework.delete())
                Log.w(TAG, "cannot delete " + unityFramework);
            // The test report of this start; its folder goes to the native half through setenv too.
            Report.start(this);
        } catch (Throwable e) {
            Log.e(TAG, "cannot prepare the game", e);
        }
        // Everything above runs before super.onCreate so the variables are in place before Unity
        // loads the native side.
        super.onCreate(savedInstanceState);
        s.g(this);
        sActivity = this;
        // Applies a rate the native side may have asked for through panelRate before sActivity was
        // set, when panelRate could not reach an activity.
        applyPanelRate();
        watchPads();

        CrashReport.check(this);
    }

    /**
     * Registered by watchPads and unregistered in onDestroy; null if registration never happened.
     */
    private InputManager.InputDeviceListener padListener;

    // Tells the native half about the connected gamepads, one line each:
    // id, vendor, product, axis flags and name, separated by tabs.
    private static void sendPads() {
        // With no gamepads the native side gets an empty string, which tells it none are
        // connected.
        StringBuilder sb = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (!gamepad(device))
                continue;
            // Tabs and line breaks in the name would break the line's fields.
            String name = device.getName() == null ? "Gamepad"
                    : device.getName().replace('\t', ' ').replace('\n', ' ');
            // 1: analogue triggers (LTRIGGER or BRAKE), 2: RX and RY, 4: Z and RZ.
            int triggers = device.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null
                    || device.getMotionRange(MotionEvent.AXIS_BRAKE) != null ? 1 : 0;
            // Example: a pad with LTRIGGER, RX, RY, Z and RZ ranges sends 1 | 2 | 4 = 7; one with
            // only X and Y sends 0.
            int rxRy = device.getMotionRange(MotionEvent.AXIS_RX) != null
                    && device.getMotionRange(MotionEvent.AXIS_RY) != null ? 2 : 0;
            int zRz = device.getMotionRange(MotionEvent.AXIS_Z) != null
                    && device.getMotionRange(MotionEvent.AXIS_RZ) != null ? 4 : 0;
            sb.append(id).append('\t').append(device.getVendorId()).append('\t')
                    .append(device.getProductId()).append('\t')
                    .append(triggers | rxRy | zRz).append('\t').append(name).append('\n');
        }
        try {
            nativePads(sb.toString());
        } catch (Throwable e) {
            Log.w(TAG, "cannot tell the facade about the gamepads", e);
        }
    }

    private static native void nativePads(String pads);

    static native void nativePerfSys(float[] values);

    private static native void nativeLifecycle(boolean paused);

    private static native void nativeBack();

    private static native void nativeMark();

    private static native void nativeCall(boolean inCall);

    private void watchPads() {
        try {
            InputManager im = (InputManager) getSystemService(INPUT_SERVICE);
            if (im == null)
                return;
            // Every change reports the whole list again rather than the single device, so the
            // native side always gets a full snapshot.
            padListener = new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int deviceId) {
                    sendPads();
                    logControllers();
                }

                @Override
                public void onInputDeviceRemoved(int deviceId) {
                    sendPads();
                }

                @Override
                public void onInputDeviceChanged(int deviceId) {
                    sendPads();
                }
            };
            // Callbacks run on the main looper, so sendPads and logControllers run on the UI
            // thread.
            im.registerInputDeviceListener(padListener, new Handler(Looper.getMainLooper()));
            // The gamepads already plugged in are told about too.
            sendPads();
            logControllers();
        } catch (Throwable e) {
            Log.w(TAG, "cannot watch the gamepads", e);
        }
    }

    /**
     * Failures are logged, not thrown, so a missing native method cannot break the activity's
     * lifecycle.
     */
    private static void lifecycle(boolean paused) {
        try {
            nativeLifecycle(paused);
        } catch (Throwable e) {
            Log.w(TAG, "cannot tell the facade about the lifecycle", e);
        }
    }

    /**
     * Also shows whether watchCalls has succeeded: while it is null, each onResume tries again.
     */
    private AudioManager audio;
    // An OnModeChangedListener on Android 12+, an AudioPlaybackCallback before.
    private Object modeListener;

    // Tells the native half when a call starts or ends.
    private void checkCall() {
        // Until watchCalls has found the audio service there is nothing to compare.
        if (audio == null)
            return;
        int mode = audio.getMode();
        boolean now = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
                || mode == AudioManager.MODE_RINGTONE
                || (Build.VERSION.SDK_INT >= 30 && mode == AudioManager.MODE_CALL_SCREENING);
        // Only transitions are reported. Because inCall starts false, a normal mode at the first
        // check sends nothing, and a ringing phone counts as a call.
        if (now == inCall)
            return;
        inCall = now;
        Log.i(TAG, "audio mode " + mode + (now ? ": a call - the game's sound is interrupted" : ": the call is over"));
        try {
            nativeCall(now);
        } catch (Throwable e) {
            Log.w(TAG, "cannot tell the facade about the call", e);
        }
    }

    private void watchCalls() {
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null)
            return;
        // Android 12 (API 31) added the mode-change listener. onDestroy branches on the same level
        // to cast modeListener back.
        if (Build.VERSION.SDK_INT >= 31) {
            final AudioManager.OnModeChangedListener listener = mode -> checkCall();
            audio.addOnModeChangedListener(getMainExecutor(), listener);
            modeListener = listener;
        } else {
            // Before Android 12 there is no mode listener; playback changes trigger the check instead.
            final AudioManager.AudioPlaybackCallback listener = new AudioManager.AudioPlaybackCallback() {
                @Override
                public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                    checkCall();
                }
            };
            audio.registerAudioPlaybackCallback(listener, new Handler(Looper.getMainLooper()));
            modeListener = listener;
        }
    }

    @Override
    protected void onPause() {
        // Pause is sent before Unity pauses, and resume after Unity resumes, so the native side's
        // paused period encloses Unity's.
        lifecycle(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle(false);
        if (audio == null)
            watchCalls();
        // Checks again on every resume, since the mode may have changed while callbacks were not
        // running or before they were registered.
        checkCall();
    }

    @Override
    protected void onDestroy() {
        // The check keeps a newer instance, already stored by its own onCreate, from being cleared
        // by an older one being destroyed.
        if (sActivity == this)
            sActivity = null;
        if (audio != null && modeListener != null) {
            if (Build.VERSION.SDK_INT >= 31)
                audio.removeOnModeChangedListener((AudioManager.OnModeChangedListener) modeListener);
            else
                audio.unregisterAudioPlaybackCallback(
                        (AudioManager.AudioPlaybackCallback) modeListener);
        }
        if (padListener != null) {
            InputManager im = (InputManager) getSystemService(INPUT_SERVICE);
            if (im != null)
                im.unregisterInputDeviceListener(padListener);
        }
        super.onDestroy();
    }

    // The frame rate the game asked for; 0 leaves the screen's mode to the system.
    private static volatile int sPanelFps;

    /**
     * Callable from any thread: the value is stored first, and the window change runs on the UI
     * thread.
     */
    static void panelRate(int fps) {
        sPanelFps = fps;
        MainActivity a = sActivity;
        if (a != null)
            a.runOnUiThread(a::applyPanelRate);
    }

    private void applyPanelRate() {
        int fps = sPanelFps;
        if (fps <= 0)
            return;
        try {
            Display d = getWindowManager().getDefaultDisplay();
            Display.Mode cur = d.getMode();
            // Among the modes with the current resolution: the fastest one, and the slowest
            // one of at least 60 Hz whose rate is a whole multiple of the game's frame rate.
            Display.Mode best = null, exact = null;
            // Example, modes 60, 90 and 120 Hz: at 30 fps, best is 120 and exact is 60 (30 divides
            // 60, 90 and 120, and the slowest is kept); at 45 fps, exact is 90; at 50 fps, none is
            // a whole multiple, so exact stays null.
            for (Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                        || m.getPhysicalHeight() != cur.getPhysicalHeight())
                    continue;
                float hz = m.getRefreshRate();
                if (best == null || hz > best.getRefreshRate())
                    best = m;
                float div = hz / fps;
                // The 0.01 tolerance allows rates such as 59.94 Hz; modes under 59.5 Hz are never
                // picked as a multiple.
                if (hz >= 59.5f && Math.abs(div - Math.round(div)) < 0.01f
                        && (exact == null || hz < exact.getRefreshRate()))
                    exact = m;
            }
            // The fastest mode when the game draws at least that fast, the multiple otherwise.
            Display.Mode pick;
            // The 0.5 margin lets 120 fps select a 119.88 Hz mode. When no multiple exists, pick
            // is null and want becomes 0, which hands the choice back to the system.
            if (best != null && fps >= best.getRefreshRate() - 0.5f)
                pick = best;
            else
                pick = exact;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            int want = pick != null ? pick.getModeId() : 0;
            // Skips setAttributes when the wanted mode is already set, so repeated calls with the
            // same rate cost no window update.
            if (lp.preferredDisplayModeId == want)
                return;
            lp.preferredDisplayModeId = want;
            getWindow().setAttributes(lp);
            Log.i(TAG, "screen: " + fps + " fps -> "
                    + (pick != null ? pick.getRefreshRate() + " Hz (mode " + want + ")"
                    : "the system's mode"));
        } catch (Throwable e) {
            Log.w(TAG, "cannot set the screen's mode", e);
        }
    }

    // Opens the save picker; its answer comes back through onActivityResult.
    static void savesPick(int requestCode) {
        // Either way the native side gets exactly one answer: a FAILED result here, or whatever
        // arrives through onActivityResult.
        MainActivity a = sActivity;
        if (a == null) {
            Log.w(TAG, "saves: no activity for the picker");
            // Without an activity the failure is sent from a new thread, not from inside this
            // call.
            new Thread(MainActivity::answerNoPicker).start();
            return;
        }
        a.runOnUiThread(() -> {
            if (!SaveTransfer.pick(a, requestCode))
                answerNoPicker();
        });
    }

    private static void answerNoPicker() {
        try {
            SaveTransfer.nativeSavesResult(SaveTransfer.FAILED, null);
        } catch (Throwable e) {
            Log.w(TAG, "saves: cannot tell the facade", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SaveTransfer.onResult returns true for its own request codes; other results go on to
        // Unity's handling.
        if (!SaveTransfer.onResult(this, requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    // Restarts the game through RestartActivity, which is given this process's id.
    static void savesRestart() {
        MainActivity a = sActivity;
        int pid = android.os.Process.myPid();
        Log.i(TAG, "saves: the game starts again (process " + pid + ")");
        if (a == null) {
            android.os.Process.killProcess(pid);
            return;
        }
        // CrashReport is told about the planned restart before the new activity is started.
        CrashReport.restarting(a, pid);
        a.runOnUiThread(() -> {
            a.startActivity(new Intent(a, RestartActivity.class)
                    .putExtra(RestartActivity.EXTRA_PID, pid));
            // A zero transition makes the switch to RestartActivity show no animation.
            a.overridePendingTransition(0, 0);
        });
    }

    // Passes the screen's highest refresh rate at the current resolution to the native half.
    private void maxRefreshRate() {
        try {
            Display d = getWindowManager().getDefaultDisplay();
            Display.Mode cur = d.getMode();
            // Starts from the current rate, so a display listing no same-size modes still reports
            // something. The value is rounded: 119.88 becomes "120".
            float best = d.getRefreshRate();
            for (Display.Mode m : d.getSupportedModes())
                if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                        && m.getPhysicalHeight() == cur.getPhysicalHeight())
                    best = Math.max(best, m.getRefreshRate());
            Os.setenv("COTL_MAX_REFRESH", Integer.toString(Math.round(best)), true);
            Log.i(TAG, "screen: up to " + best + " Hz");
        } catch (Throwable e) {
            Log.w(TAG, "cannot read the screen's refresh rates", e);
        }
    }

    /**
     * Broader than gamepad: it also accepts virtual devices and D-pad-only sources, and it is used
     * only for logging.
     */
    private static boolean controller(InputDevice d) {
        if (d == null)
            return false;
        int sources = d.getSources();
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    // Logs every controller with its ids, sources and axis ranges.
    private void logControllers() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (!controller(d))
                continue;
            StringBuilder ranges = new StringBuilder();
            for (InputDevice.MotionRange r : d.getMotionRanges())
                ranges.append(' ').append(MotionEvent.axisToString(r.getAxis()))
                        .append(String.format("[%.1f..%.1f]", r.getMin(), r.getMax()));
            Log.i(TAG, String.format("controller: id %d '%s' vendor %04x product %04x sources %08x keyboard %d, axes:%s",
                    id, d.getName(), d.getVendorId(), d.getProductId(), d.getSources(), d.getKeyboardType(), ranges));
        }
    }

    // A real (not virtual) gamepad or joystick.
    private static boolean gamepad(InputDevice d) {
        if (d != null && !d.isVirtual()) {
            int sources = d.getSources();
            return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // A second Volume Down press within 500 ms marks the moment; the key still goes on.
        if (code == KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            long now = event.getEventTime();
            // Example: presses at 1000 and 1300 ms mark the moment and reset the stored time, so a
            // press at 1700 ms starts a new pair.
            if (lastVolumeDown != 0 && now - lastVolumeDown < 500) {
                lastVolumeDown = 0;
                try {
                    nativeMark();
                } catch (Throwable ignored) {
                }
                Report.flush();
            } else {
                lastVolumeDown = now;
            }
        }
        // BACK goes to the native half, unless it is a gamepad's fallback key.
        if (code == KeyEvent.KEYCODE_BACK) {
            // A gamepad's fallback BACK is left to the normal path below, so it also reaches
            // nativePadKey.
            boolean fallback = (event.getFlags() & KeyEvent.FLAG_FALLBACK) == KeyEvent.FLAG_FALLBACK;
            boolean yieldToGame = fallback && gamepad(event.getDevice());
            if (!yieldToGame) {
                // Both BACK down and up are consumed, but the native side hears only a completed,
                // not canceled, release.
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    try {
                        nativeBack();
                    } catch (Throwable ignored) {
                    }
                }
                return true;
            }
        }
        // Gamepad keys are also passed to the native half, without repeats.
        InputDevice pad = gamepad(event.getDevice()) ? event.getDevice() : null;
        // ACTION_MULTIPLE carries several keys in one event and is left out, so each call here is
        // a single down (true) or up (false).
        if (pad != null && event.getRepeatCount() == 0 && event.getAction() != KeyEvent.ACTION_MULTIPLE) {
            try {
                nativePadKey(event.getDeviceId(), event.getKeyCode(),
                        event.getAction() == KeyEvent.ACTION_DOWN);
            } catch (Throwable ignored) {
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Gamepad axis values are passed to the native half as well as to the game.
        if (!gamepad(event.getDevice()) || event.getAction() != MotionEvent.ACTION_MOVE)
            return super.dispatchGenericMotionEvent(event);
        // Axes the device lacks read as 0, so the native side always gets all twelve values in a
        // fixed order.
        for (int i = 0; i < PAD_AXES.length; ++i)
            padAxes[i] = event.getAxisValue(PAD_AXES[i]);
        try {
            nativePadMotion(event.getDeviceId(), padAxes);
        } catch (Throwable ignored) {
        }
        return super.dispatchGenericMotionEvent(event);
    }

    // Copies the pipeline states shipped in the assets' pso/ folder into the files directory,
    // again whenever the APK is newer than the copy, and points the native half at them.
    private void pipelineStates(File files) {
        try {
            File psoDir = new File(files, "pso");
            File index = new File(psoDir, "index.txt");
            long apkTime = new File(getApplicationInfo().sourceDir).lastModified();
            String[] names = getAssets().list("pso");
            boolean shipped = names != null && names.length > 0;
            // Old copies are removed when nothing is shipped, when no index exists or when the APK
            // is newer than the index. Removing them also removes index.txt, which makes the copy
            // below run.
            if (!shipped || !index.exists() || index.lastModified() < apkTime) {
                File[] old = psoDir.listFiles();
                if (old != null) {
                    for (File f : old)
                        f.delete();
                }
            }
            if (shipped && !index.exists()) {
                psoDir.mkdirs();
                // index.txt is copied last, so an interrupted copy has no index.
                Arrays.sort(names, (x, y) -> Boolean.compare(x.equals("index.txt"), y.equals("index.txt")));
                byte[] buf = new byte[65536];
                for (String name : names) {
                    try (InputStream in = getAssets().open("pso/" + name);
                         OutputStream out = new FileOutputStream(new File(psoDir, name))) {
                        int n;
                        // read returns -1 at the end of the stream, which ends the loop.
                        while ((n = in.read(buf)) > 0)
                            out.write(buf, 0, n);
                    }
                }
            }
            // The native side is pointed at the folder only when an index exists, either copied
            // now or from an earlier start.
            if (index.exists())
                Os.setenv("COTL_GSC_DIR", psoDir.getAbsolutePath(), true);
            new File(files, "pso.graphicsstate").delete();
            getExternalFilesDir(null);
        } catch (Exception e) {
            Log.w(TAG, "cannot set up the pipeline warm-up", e);
        }
    }
}
