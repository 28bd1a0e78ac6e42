package com.melnorix.port;

/** Moves the game's save to and from a file the player picks with the system
 *  file browser. On export the game's own save is checked and written to the
 *  chosen file; on import the chosen file is read and checked, and only a
 *  file that decrypts to a save of this game is handed to the native side.
 *
 *  The file work runs on its own thread, so the main thread is free again as
 *  soon as the picker has answered. */
final class SaveTransfer {

    private static final String TAG = "cotl-java";

    /**
     * These codes are passed to startActivityForResult and matched again in onResult.
     */
    static final int REQUEST_EXPORT = 23921;
    static final int REQUEST_IMPORT = 23922;

    /**
     * These are the status codes sent through nativeSavesResult.
     */
    static final int CANCELLED = 0;
    /** A save of the game was written to the file chosen by the player. */
    static final int EXPORTED = 1;
    /** A file of the player looks like a save of the game (a candidate) */
    static final int IMPORT_READY = 2;
    /** The file of the player is not a save */
    static final int BAD_FILE = 3;
    static final int FAILED = 4;

    /** The largest file that is taken for a save. */
    static final int MAX_SIZE = 16 * 1024 * 1024;

    private SaveTransfer() {}

    /** Opens the system picker: 0 exports, any other value imports. */
    static boolean pick(android.app.Activity activity, int request) {
        try {
            final android.content.Intent intent;
            if (request == 0) {
                // Locale.US keeps the stamp in ASCII digits whatever the device locale is.
                final String stamp = new java.text.SimpleDateFormat(
                        "yyyy-MM-dd", java.util.Locale.US)
                        .format(new java.util.Date());
                intent = new android.content.Intent(
                        android.content.Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(android.content.Intent.CATEGORY_OPENABLE)
                        .setType("application/octet-stream")
                        .putExtra(android.content.Intent.EXTRA_TITLE,
                                "SonicDreamTeam-save-" + stamp + ".sav");
            } else {
                intent = new android.content.Intent(
                        android.content.Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(android.content.Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
            }
            // Request 0 maps to REQUEST_EXPORT and anything else to REQUEST_IMPORT. onResult picks
            // the direction from this code.
            activity.startActivityForResult(intent, request == 0
                    ? REQUEST_EXPORT : REQUEST_IMPORT);
            return true;
        } catch (Throwable t) {
            // No picker could be started on this device.
            android.util.Log.w(TAG, "saves: no file picker", t);
            return false;
        }
    }

    /** We have the answer of the system: we read or we write the file of the
     *  player, and we tell the facade what has happened. */
    static boolean onResult(final android.app.Activity activity, final int requestCode,
                            final int resultCode, final android.content.Intent data) {
        // Returning false tells the caller that this result was not handled here.
        if (requestCode != REQUEST_EXPORT && requestCode != REQUEST_IMPORT) {
            return false;
        }
        // RESULT_OK with no Intent or no Uri is reported as a cancel as well.
        final android.net.Uri uri = resultCode == android.app.Activity.RESULT_OK && data != null
                ? data.getData() : null;
        if (uri == null) {
            android.util.Log.i(TAG, "saves: the picker was closed");
            answer(CANCELLED, null);
            return true;
        }
        // The result for both directions is sent from this worker thread, not from the main
        // thread.
        new Thread(() -> {
            if (requestCode == REQUEST_EXPORT) {
                export(activity, uri);
            } else {
                load(activity, uri);
            }
        }, "sdt-saves").start();
        return true;
    }

    /**
     * A failure to reach the native side is only logged, so the worker thread always ends
     * normally.
     */
    private static void answer(int status, byte[] blob) {
        try {
            nativeSavesResult(status, blob);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "saves: cannot tell the facade", t);
        }
    }

    // ----- export: the game's own save goes out -----

    private static void export(android.app.Activity activity, android.net.Uri uri) {
        try {
            final byte[] snapshot = nativeSaveSnapshot();
            // A missing snapshot is reported as FAILED, the same as a snapshot that fails the
            // check.
            final String problem = snapshot == null ? "no save to read" : check(snapshot);
            if (problem != null) {
                // Only a valid save of the game is written out.
                android.util.Log.w(TAG, "saves: the game's own save is not exported: " + problem);
                answer(FAILED, null);
                return;
            }
            // "wt" = write AND truncate; plain "w" is the fallback for a
            // provider that refuses it.
            android.os.ParcelFileDescriptor fd;
            try {
                fd = activity.getContentResolver().openFileDescriptor(uri, "wt");
            } catch (Exception e) {
                fd = activity.getContentResolver().openFileDescriptor(uri, "w");
            }
            if (fd == null) {
                throw new java.io.IOException("no file descriptor");
            }
            try (android.os.ParcelFileDescriptor held = fd;
                 java.io.FileOutputStream out = new java.io.FileOutputStream(held.getFileDescriptor())) {
                // Truncate the channel as well, in case the mode did not, so
                // no tail of an older, longer file is left behind.
                try {
                    out.getChannel().truncate(0);
                } catch (Exception ignored) {
                    // Not every descriptor has a channel that can be truncated.
                }
                out.write(snapshot);
                out.flush();
                try {
                    // The sync happens before EXPORTED is reported, so the file is on storage by
                    // then where the descriptor allows it.
                    out.getFD().sync();
                } catch (Exception ignored) {
                    // Not every descriptor can be synced.
                }
            }
            android.util.Log.i(TAG, "saves: " + snapshot.length + " bytes exported to " + uri);
            answer(EXPORTED, null);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "saves: the export failed", t);
            answer(FAILED, null);
        }
    }

    // ----- import: a file of the player comes in -----

    private static void load(android.app.Activity activity, android.net.Uri uri) {
        final byte[] data;
        try {
            try (java.io.InputStream stream =
                         activity.getContentResolver().openInputStream(uri)) {
                if (stream == null) {
                    throw new java.io.IOException("no stream");
                }
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                final byte[] chunk = new byte[65536];
                int n;
                while ((n = stream.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                    // Reading stops once the buffer passes MAX_SIZE, so at most MAX_SIZE plus one
                    // 64 KiB chunk is held. Such a cut-off file is then refused by check as "too
                    // long".
                    if (buffer.size() > MAX_SIZE) {
                        break;
                    }
                }
                data = buffer.toByteArray();
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "saves: the file to import could not be read", t);
            answer(FAILED, null);
            return;
        }
        // Only a file that passes the check is handed to the native side.
        final String problem = check(data);
        if (problem != null) {
            android.util.Log.w(TAG, "saves: " + uri + " (" + data.length
                    + " bytes) is not a save of this game: " + problem);
            answer(BAD_FILE, null);
            return;
        }
        android.util.Log.i(TAG, "saves: " + uri + " is a save of this game ("
                + data.length + " bytes) - the player is asked");
        // Only IMPORT_READY carries bytes; every other answer passes null.
        answer(IMPORT_READY, data);
    }

    /** Why a file of the player is not a save of this game (a reason for the
     *  log), or null if it is one. */
    static String check(byte[] file) {
        // 20 bytes is the 4-byte length plus one 16-byte AES block, the smallest file that can
        // decrypt at all.
        if (file.length < 20) {
            return "too short";
        }
        if (file.length > MAX_SIZE) {
            return "too long";
        }
        final int length = java.nio.ByteBuffer.wrap(file, 0, 4)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        // The first four bytes, read little-endian, must equal the length of everything after
        // them. For example, a 36-byte file must start with 32.
        if (length != file.length - 4) {
            return "the length " + length + " is not the file's (" + (file.length - 4) + ")";
        }
        // CBC with NoPadding takes only whole 16-byte blocks, so 32 passes and 30 does not. Since
        // the file has at least 20 bytes, at least one block is decrypted.
        if (length % 16 != 0) {
            return "the length " + length + " is not whole AES blocks";
        }
        final byte[] plain;
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(KEY, "AES"),
                    new javax.crypto.spec.IvParameterSpec(IV));
            // Decryption starts at offset 4, so the length prefix stays outside the cipher text.
            plain = cipher.doFinal(file, 4, length);
        } catch (Exception e) {
            return "no decryption: " + e;
        }
        // Drop the zero bytes that pad the last block.
        int end = plain.length;
        // A body that is all zeros ends up empty here and is later refused with "no header".
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        final String text;
        try {
            text = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(plain, 0, end)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            return "not UTF-8 text";
        }
        // The -1 limit keeps trailing empty strings, so a final newline leaves an empty last
        // element that still counts toward the line total.
        final String[] lines = text.replace("\r\n", "\n").split("\n", -1);
        if (lines.length < 2) {
            return "no header";
        }
        final int entries;
        try {
            // The first field only has to be a number; it takes no part in
            // the count.
            Integer.parseInt(lines[0].trim());
            entries = Integer.parseInt(lines[1].trim());
        } catch (NumberFormatException e) {
            return "the header is not two numbers";
        }
        // The second field counts ENTRIES ("key\nvalue\n").
        if (entries < 1 || entries > 100_000) {
            return "a count of " + entries + " entries";
        }
        // There must be two header lines plus a key line and a value line per entry. For example,
        // 3 entries need at least 8 lines.
        if (lines.length < 2 + 2 * entries) {
            return entries + " entries in " + (lines.length - 2) + " lines";
        }
        for (int i = 0; i < entries; i++) {
            final String key = lines[2 + 2 * i].trim();
            try {
                final long number = Long.parseLong(key);
                // Each key must be a whole number from 0 to 4294967295, the unsigned 32-bit range.
                // Values are not looked at.
                if (number < 0 || number > 0xFFFFFFFFL) {
                    return "the key " + key;
                }
            } catch (NumberFormatException e) {
                return "entry " + i + " has no key";
            }
        }
        return null;
    }

    /** The key and IV the game's saves are encrypted with. */
    private static final byte[] KEY =
            "SDRSRGwxZ2h0X1M0".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    private static final byte[] IV =
            "7%o18m'b~)mQD%o1".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    // ----- the native side -----

    /** The game's current save as it would be written to a file, or null if
     *  there is none. */
    static native byte[] nativeSaveSnapshot();

    /** Reports the outcome of a pick, with the file's bytes when an import is
     *  ready. */
    static native void nativeSavesResult(int status, byte[] data);
}
