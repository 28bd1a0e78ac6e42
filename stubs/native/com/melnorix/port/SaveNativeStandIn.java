package com.melnorix.port;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native half behind SaveTransfer's native methods: a Robolectric shadow that keeps
 *  the game's save. nativeSaveSnapshot hands it out; nativeSavesResult logs each answer under the tag
 *  «cotl-native» and keeps the bytes that come with IMPORT_READY as the save. */
@Implements(SaveTransfer.class)
public class SaveNativeStandIn {
    /** the game's save; null while there is none */
    static volatile byte[] save;

    @Implementation
    protected static byte[] nativeSaveSnapshot() {
        Log.i(NativeStandIn.TAG, "nativeSaveSnapshot " + (save == null ? "none" : save.length + " bytes"));
        return save;
    }

    @Implementation
    protected static void nativeSavesResult(int status, byte[] data) {
        Log.i(NativeStandIn.TAG, "nativeSavesResult " + status + (data == null ? "" : " " + data.length + " bytes"));
        if (status == SaveTransfer.IMPORT_READY) save = data;
    }
}
