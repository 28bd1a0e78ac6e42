package com.melnorix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.system.Os;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void startSetsTheEnvironmentAndStartsThePlayer() throws Exception {
        // A file of this name left in the files folder must be gone after the start.
        File left = new File(files, "UnityFramework");
        assertTrue(left.createNewFile());
        MainActivity a = Host.start().get();
        assertEquals(files.getAbsolutePath(), Os.getenv("COTL_FILES"));
        assertEquals(a.getExternalFilesDir(null).getAbsolutePath(), Os.getenv("COTL_EXTFILES"));
        assertEquals(a.getApplicationInfo().sourceDir, Os.getenv("COTL_APK"));
        assertEquals(a.getApplicationInfo().nativeLibraryDir, Os.getenv("COTL_LIBDIR"));
        assertEquals("yes", Os.getenv("MONO_REFLECTION_SERIALIZER"));
        assertFalse(left.exists());
        assertEquals("Melnorix Port", a.getString(R.string.app_name));
    }

    @Test
    public void pipelineStatesAreCopiedAndOffered() {
        Host.start();
        File pso = new File(files, "pso");
        assertTrue(new File(pso, "index.txt").isFile());
        assertEquals(pso.getAbsolutePath(), Os.getenv("COTL_GSC_DIR"));
    }

    @Test
    public void pipelineStatesAreCopiedAgainOnlyWhenTheApkIsNewer() throws Exception {
        File pso = new File(files, "pso"), index = new File(pso, "index.txt"), stale = new File(pso, "stale.bin");
        assertTrue(pso.mkdirs());
        for (File f : new File[]{index, stale})
            try (FileWriter w = new FileWriter(f)) {
                w.write("old");
            }
        // The index was just written, so it is newer than the apk, and this start keeps the folder
        // as it is, «stale.bin» included.
        Host.start();
        assertTrue(stale.exists());
        // A time of 0 makes the index older than the apk, so the next start copies the states
        // again and drops what else was there.
        assertTrue(index.setLastModified(0));
        Host.start();
        assertFalse(stale.exists());
        // A length of 0 shows that the index was replaced, since «old» had 3 bytes.
        assertEquals(0, index.length());
    }

    @Test
    public void theHighestRefreshRateIsPassedOn() {
        Host.start();
        // Host offers 60, 90 and 120 Hz, and the highest of these is 120.
        assertEquals("120", Os.getenv("COTL_MAX_REFRESH"));
    }

    @Test
    public void gamepadsAreListedAndLogged() {
        Host.start();
        // 1118 and 736 are Host's vendor 0x45e and product 0x2e0 in decimal.
        assertTrue(Host.natives().contains("nativePads 7 1118 736 1 Test Pad; "));
        assertTrue(Host.log("cotl-java").stream().anyMatch(l -> l.startsWith("controller: id 7 'Test Pad'")));
    }

    @Test
    public void onlyRealGamepadsAreSentWhileEveryControllerIsLogged() {
        InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // This device has a negative id but a gamepad's sources, and it still must not reach
        // nativePads.
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(-1).setName("Virtual")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(9).setName("Remote")
                .setSources(InputDevice.SOURCE_DPAD).build());
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(8).setName("Keyboard")
                .setSources(InputDevice.SOURCE_KEYBOARD).build());
        Host.start();
        // Only Host's pad is sent; the negative-id pad, the remote and the keyboard are left out.
        assertEquals(List.of("nativePads 7 1118 736 1 Test Pad; "), calls("nativePads"));
        List<String> logged = Host.log("cotl-java");
        // A D-pad remote is logged as a controller, while a plain keyboard is not logged at all.
        assertTrue(logged.stream().anyMatch(l -> l.startsWith("controller: id 9 'Remote'")));
        assertFalse(logged.stream().anyMatch(l -> l.startsWith("controller: id 8")));
    }

    @Test
    public void padKeysAndBackReachTheNativeHalf() {
        MainActivity a = Host.start().get();
        a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, Host.PAD, 0, 0));
        // This is a repeat (count 1) of the held A, and it must not reach the native half, so A
        // gives one press and one release.
        a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, Host.PAD, 1, 0));
        a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, Host.PAD, 0, 0));
        // BACK from device 0 gives a single nativeBack for its down and up together.
        a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 0));
        a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0));
        // a gamepad's fallback BACK is one of the pad's keys, not the game's back
        a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, Host.PAD, 0, KeyEvent.FLAG_FALLBACK));
        // 96 is KEYCODE_BUTTON_A and 4 is KEYCODE_BACK.
        assertEquals(List.of("nativePadKey 7 96 true", "nativePadKey 7 96 false", "nativeBack",
                "nativePadKey 7 4 false"), calls("nativePadKey", "nativeBack"));
    }

    @Test
    public void padSticksAndTriggersReachTheNativeHalf() {
        MainActivity a = Host.start().get();
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        c.setAxisValue(MotionEvent.AXIS_LTRIGGER, 1f);
        // After the coords come metaState 0, buttonState 0, xPrecision 1, yPrecision 1, the device
        // Host.PAD, edgeFlags 0, the joystick source and flags 0.
        a.dispatchGenericMotionEvent(fromDevice(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{p}, new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1,
                Host.PAD, 0, InputDevice.SOURCE_JOYSTICK, 0)));
        // The call carries twelve axis values, with X first and the left trigger ninth; the axes
        // not set here come out as 0.
        assertEquals(List.of("nativePadMotion 7 [0.5, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0]"),
                calls("nativePadMotion"));
    }

    @Test
    public void pauseAndResumeReachTheNativeHalf() {
        Host.start().pause().resume();
        assertEquals(List.of("nativeLifecycle false", "nativeLifecycle true", "nativeLifecycle false"),
                calls("nativeLifecycle"));
    }

    @Test
    public void aCallAndItsEndReachTheNativeHalf() {
        ActivityController<MainActivity> c = Host.start();
        AudioManager audio = c.get().getSystemService(AudioManager.class);
        // Each change of the audio mode is followed by a pause and resume, and each change is
        // expected to give exactly one nativeCall.
        audio.setMode(AudioManager.MODE_IN_CALL);
        c.pause().resume();
        audio.setMode(AudioManager.MODE_NORMAL);
        c.pause().resume();
        assertEquals(List.of("nativeCall true", "nativeCall false"), calls("nativeCall"));
    }

    @Test
    public void panelRatePicksTheDisplayMode() {
        MainActivity a = Host.start().get();
        // modes of 60, 90 and 120 Hz: 30 fps takes the slowest multiple, 120 the fastest, 50 none
        int[][] fpsToMode = {{30, 1}, {120, 3}, {50, 0}};
        for (int[] c : fpsToMode) {
            MainActivity.panelRate(c[0]);
            assertEquals(c[1], a.getWindow().getAttributes().preferredDisplayModeId);
        }
    }

    @Test
    public void volumeDownTwiceMarksTheMoment() {
        MainActivity a = Host.start().get();
        // Presses at 1000 and 1700 ms are 700 ms apart, too far apart to mark.
        a.dispatchKeyEvent(new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        a.dispatchKeyEvent(new KeyEvent(1700, 1700, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertEquals(List.of(), calls("nativeMark"));
        // 1700 and 1900 are 200 ms apart, which is close enough for a mark.
        a.dispatchKeyEvent(new KeyEvent(1900, 1900, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertEquals(List.of("nativeMark"), calls("nativeMark"));
    }

    private static KeyEvent key(int action, int code, int device, int repeat, int flags) {
        // The arguments are downTime, eventTime, action, code, repeat, metaState, deviceId,
        // scancode, flags and source.
        return fromDevice(new KeyEvent(0, 0, action, code, repeat, 0, device, 0, flags, InputDevice.SOURCE_GAMEPAD));
    }

    /** Robolectric's events give only the device that is set on them */
    private static <E extends InputEvent> E fromDevice(E event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(event.getDeviceId()));
        return event;
    }

    /** the native calls whose names are given, in order */
    private static List<String> calls(String... names) {
        List<String> found = new ArrayList<>();
        for (String call : Host.natives())
            if (Arrays.asList(names).contains(call.split(" ")[0])) found.add(call);
        return found;
    }
}
