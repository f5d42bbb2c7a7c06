/*
 * Checks that media put into the encrypted media store is stored as files under the no-backup
 * directory without its plaintext. Each file opens only under the owner and key it was written
 * with. Writes respect a per-owner size limit, and clearing removes one owner's media only. A
 * fresh media store over a fresh chat store reads the same files back.
 */
package com.priletro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedMediaStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] photo = "not really a jpeg".getBytes();
    private EncryptedMediaStore media;

    @Before public void setUp() {
        AndroidKeyStoreStandIn.install();
        media = new EncryptedMediaStore(context, new EncryptedChatStore(context));
    }

    /**
     * Owner 3 and key photo_5_640 give priletro-media/3/photo_5_640.enc inside the no-backup files
     * directory.
     */
    private File file(long owner, String key) { return new File(context.getNoBackupFilesDir(), "priletro-media/" + owner + "/" + key + ".enc"); }

    @Test public void mediaIsSealedOnDiskAndReadBack() throws Exception {
        media.put(3, "photo_5_640", photo);
        byte[] stored = Files.readAllBytes(file(3, "photo_5_640").toPath());
        assertEquals(1, stored[0]);
        assertEquals(-1, new String(stored, "ISO-8859-1").indexOf("jpeg"));
        assertArrayEquals(photo, new EncryptedMediaStore(context, new EncryptedChatStore(context)).get(3, "photo_5_640"));
    }

    @Test public void fileMovedToAnotherNameDoesNotOpen() throws Exception {
        media.put(3, "file_1", photo);
        // The bytes are unchanged but now sit under another key, and opening them there fails, so
        // each file is tied to its own name.
        file(3, "file_1").renameTo(file(3, "file_2"));
        assertThrows(Exception.class, () -> media.get(3, "file_2"));
    }

    @Test public void ownerQuotaIsEnforced() throws Exception {
        media.put(3, "voice_1", photo);
        // Stretching one stored file to 256 MiB fills that owner's space, so the next put for the
        // same owner is refused with the quota message.
        try (RandomAccessFile big = new RandomAccessFile(file(3, "voice_1"), "rw")) { big.setLength(256L * 1024 * 1024); }
        IOException error = assertThrows(IOException.class, () -> media.put(3, "voice_2", photo));
        assertEquals("Offline media storage is full. Clear saved media in Settings.", error.getMessage());
    }

    @Test public void clearRemovesOnlyThatOwnersMedia() throws Exception {
        media.put(3, "file_1", photo);
        media.put(4, "file_1", photo);
        media.clear(3);
        assertNull(media.get(3, "file_1"));
        assertArrayEquals(photo, media.get(4, "file_1"));
    }

    @Test public void badOwnerOrKeyIsRefused() {
        // Owner 0 and a key containing a parent-directory step are both refused with an
        // IOException.
        assertThrows(IOException.class, () -> media.put(0, "file_1", photo));
        assertThrows(IOException.class, () -> media.put(3, "../x", photo));
    }
}
