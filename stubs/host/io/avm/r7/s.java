package io.avm.r7;

import android.app.Activity;

/** Stand-in for an outside class that ships with the game; here it does nothing. */
public final class s {
    private s() {
    }

    public static void g(Activity activity) {
    }
}
