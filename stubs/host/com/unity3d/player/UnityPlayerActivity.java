package com.unity3d.player;

import android.app.Activity;

/** Stand-in for the engine's player activity, which the engine's host program provides: a plain
 *  Activity, so that MainActivity builds and starts without the engine. */
public class UnityPlayerActivity extends Activity {
}
