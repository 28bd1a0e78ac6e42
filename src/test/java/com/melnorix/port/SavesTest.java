/*
 * Checks the save transfer. savesPick(0) opens a create-document picker that exports the game's
 * save, and savesPick(1) opens an open-document picker that imports one. The outcome returns as
 * nativeSavesResult with a code: 1 exported, 2 imported, 3 bad file, 0 cancelled, 4 no activity.
 * It may come after the answer returns, hence Host.await. SaveNativeStandIn.save holds the game's
 * save on both sides: it is set before an export and read after an import, so it is cleared before
 * each test. save() builds files in the game's format, and the last test feeds check its cases of
 * refusal.
 */
package com.melnorix.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    /**
     * Two header numbers, the second being the count of one entry, then the entry's key 5 and its
     * value.
     */
    private static final byte[] SAVE = save("1\n1\n5\nvalue of the entry\n");

    @Before
    public void noSave() {
        // Cleared so that an import's result, or the absence of one, starts from null.
        SaveNativeStandIn.save = null;
    }

    @Test
    public void theGamesSaveIsExportedToThePickedFile() throws Exception {
        SaveNativeStandIn.save = SAVE;
        MainActivity a = Host.start().get();
        MainActivity.savesPick(0);
        File out = new File(a.getCacheDir(), "out.sav");
        // The picker is answered with a file Uri in the cache folder.
        answer(a, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, Uri.fromFile(out));
        assertEquals("nativeSavesResult 1", Host.await("nativeSavesResult"));
        assertArrayEquals(SAVE, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void aPickedSaveIsHandedToTheGame() throws Exception {
        MainActivity a = Host.start().get();
        File in = new File(a.getCacheDir(), "in.sav");
        Files.write(in.toPath(), SAVE);
        MainActivity.savesPick(1);
        answer(a, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, Uri.fromFile(in));
        // Code 2 carries the number of bytes handed to the game.
        assertEquals("nativeSavesResult 2 " + SAVE.length + " bytes", Host.await("nativeSavesResult"));
        assertArrayEquals(SAVE, SaveNativeStandIn.save);
    }

    @Test
    public void aBadFileACancelAndNoActivityAnswerTheirCodes() throws Exception {
        ActivityController<MainActivity> c = Host.start();
        MainActivity a = c.get();
        File in = new File(a.getCacheDir(), "in.sav");
        Files.write(in.toPath(), "not a save of the game".getBytes(StandardCharsets.UTF_8));
        MainActivity.savesPick(1);
        answer(a, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, Uri.fromFile(in));
        // Each result stays in the log, so each wait names its exact code; a bare prefix would
        // find the earlier result again.
        assertEquals("nativeSavesResult 3", Host.await("nativeSavesResult 3"));
        MainActivity.savesPick(1);
        answer(a, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null);
        assertEquals("nativeSavesResult 0", Host.await("nativeSavesResult 0"));
        // With the activity destroyed nothing can open a picker, and code 4 comes back without any
        // answer.
        c.pause().stop().destroy();
        MainActivity.savesPick(1);
        assertEquals("nativeSavesResult 4", Host.await("nativeSavesResult 4"));
        // None of the three failures handed anything to the game.
        assertNull(SaveNativeStandIn.save);
    }

    @Test
    public void theRestartGoesThroughItsOwnProcess() throws Exception {
        MainActivity a = Host.start().get();
        MainActivity.savesRestart();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), next.getComponent().getClassName());
        // The pid of the ending process goes with the restart, and the same pid is kept in
        // «restarting», so the next start's crash check takes this end as planned.
        assertEquals(Process.myPid(), next.getIntExtra(RestartActivity.EXTRA_PID, -1));
        assertEquals("com.melnorix.port:restart", a.getPackageManager()
                .getActivityInfo(new ComponentName(a, RestartActivity.class), 0).processName);
        assertEquals(Integer.toString(Process.myPid()),
                new String(Files.readAllBytes(new File(a.getFilesDir(), "restarting").toPath())));
    }

    @Test
    public void checkTakesOnlyASaveOfTheGame() {
        assertNull(SaveTransfer.check(SAVE));
        // 19 bytes are refused before any length is compared.
        assertEquals("too short", SaveTransfer.check(new byte[19]));
        byte[] wrongLength = SAVE.clone();
        // The prefix's low byte drops from 32 to 31, which no longer equals the 32 bytes after the
        // prefix.
        wrongLength[0]--;
        assertEquals("the length " + (SAVE.length - 5) + " is not the file's (" + (SAVE.length - 4) + ")",
                SaveTransfer.check(wrongLength));
        byte[] partBlock = Arrays.copyOf(SAVE, SAVE.length - 2);
        // The cut file and the lowered prefix agree on 30 bytes, which is not a multiple of 16.
        partBlock[0] -= 2;
        assertEquals("the length " + (SAVE.length - 6) + " is not whole AES blocks", SaveTransfer.check(partBlock));
        assertEquals("the header is not two numbers", SaveTransfer.check(save("x\n1\n5\nvalue\n")));
        assertEquals("a count of 0 entries", SaveTransfer.check(save("1\n0\n")));
        assertEquals("2 entries in 3 lines", SaveTransfer.check(save("1\n2\n5\nvalue\n")));
        // 4294967296 is one past the largest unsigned 32-bit number.
        assertEquals("the key 4294967296", SaveTransfer.check(save("1\n1\n4294967296\nvalue\n")));
    }

    /** answers the picker that the app has just opened */
    private static void answer(MainActivity a, String action, int result, Uri uri) {
        // The activity is expected to have just started a picker for a result; the Uri comes back
        // as the result Intent's data, and there is none on a cancel.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, result, uri == null ? null : new Intent().setData(uri));
    }

    /** a save file as the game writes it: the text zero-padded, encrypted, after its little-endian length */
    private static byte[] save(String text) {
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            // Rounded up to whole 16-byte AES blocks with zeros: for SAVE, 25 bytes become (25 +
            // 15) / 16 * 16 = 32.
            plain = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
            // NoPadding, because the text already fills whole blocks.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("SDVGAKdcU2p4T6E0".getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec("7%o18m'b~)mQD%o1".getBytes(StandardCharsets.US_ASCII)));
            byte[] body = cipher.doFinal(plain);
            // The prefix counts only the encrypted body, not its own 4 bytes, so SAVE is 36 bytes
            // with a prefix of 32.
            return ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).put(body).array();
        } catch (Exception e) {
            // A cipher failure becomes a test failure; SAVE's static initializer could not throw
            // the checked exception.
            throw new AssertionError(e);
        }
    }
}
