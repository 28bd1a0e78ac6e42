package com.melnorix.port;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Stand-in for the native half (the game's own library) behind MainActivity's native methods: a
 *  Robolectric shadow (a ShadowActivity, as MainActivity is an Activity) that logs, under the tag «cotl-native», each call and what it receives. */
@Implements(MainActivity.class)
public class NativeStandIn extends ShadowActivity {
    static final String TAG = "cotl-native";

    @Implementation
    protected static void nativePadKey(int deviceId, int keyCode, boolean down) {
        Log.i(TAG, "nativePadKey " + deviceId + " " + keyCode + " " + down);
    }

    @Implementation
    protected static void nativePadMotion(int deviceId, float[] axes) {
        Log.i(TAG, "nativePadMotion " + deviceId + " " + Arrays.toString(axes));
    }

    @Implementation
    protected static void nativePads(String pads) {
        Log.i(TAG, "nativePads " + pads.replace("\t", " ").replace("\n", "; "));
    }

    @Implementation
    protected static void nativePerfSys(float[] values) {
        Log.i(TAG, "nativePerfSys " + Arrays.toString(values));
    }

    @Implementation
    protected static void nativeLifecycle(boolean paused) {
        Log.i(TAG, "nativeLifecycle " + paused);
    }

    @Implementation
    protected static void nativeBack() {
        Log.i(TAG, "nativeBack");
    }

    @Implementation
    protected static void nativeMark() {
        Log.i(TAG, "nativeMark");
    }

    @Implementation
    protected static void nativeCall(boolean inCall) {
        Log.i(TAG, "nativeCall " + inCall);
    }
}
