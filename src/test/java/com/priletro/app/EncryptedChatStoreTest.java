/*
 * Checks that the encrypted chat store, driven through its JSON execute command, writes records to
 * SQLite without their plaintext, ties each record to its owner and name, clears one owner at a
 * time and refuses bad owners or record names. The run and get helpers build the commands. Tests
 * look beneath the store by opening its database file directly. Reading back through a fresh store
 * shows the data does not depend on the first object.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedChatStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private EncryptedChatStore store;

    @Before public void setUp() {
        AndroidKeyStoreStandIn.install();
        store = new EncryptedChatStore(context);
    }

    /**
     * Pairs alternate key and value, so "user","7","key","a" becomes {"user":"7","key":"a"}. An
     * odd count runs past the end of the array, and a key that is not a String fails the cast.
     */
    private JSONObject run(EncryptedChatStore on, Object... pairs) throws Exception {
        JSONObject args = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) args.put((String) pairs[i], pairs[i + 1]);
        return on.execute(args);
    }

    private Object get(EncryptedChatStore on, String user, String key) throws Exception {
        // The tests expect JSONObject.NULL here when the owner has no such record.
        return run(on, "user", user, "key", key, "action", "get").get("value");
    }

    @Test public void recordIsSealedOnDiskAndReadBackAfterARestart() throws Exception {
        assertTrue(run(store, "user", "7", "key", "chat_9", "action", "set", "value", "hello there").getBoolean("ok"));
        SQLiteDatabase db = context.openOrCreateDatabase("priletro-encrypted-v2.db", Context.MODE_PRIVATE, null);
        try (Cursor row = db.rawQuery("SELECT ciphertext FROM encrypted_records WHERE owner=? AND record=?", new String[]{"7", "chat_9"})) {
            assertTrue(row.moveToFirst());
            // ISO-8859-1 maps each byte to exactly one char, so this finds the plaintext if its
            // bytes appear anywhere in the blob.
            assertFalse(new String(row.getBlob(0), "ISO-8859-1").contains("hello"));
        } finally { db.close(); }
        // A new instance over the same context reads the record back, so the value comes from
        // storage and not from the first object.
        assertEquals("hello there", get(new EncryptedChatStore(context), "7", "chat_9"));
    }

    @Test public void recordsBelongToTheirOwner() throws Exception {
        run(store, "user", "7", "key", "draft_9", "action", "set", "value", "mine");
        assertEquals(JSONObject.NULL, get(store, "8", "draft_9"));
        SQLiteDatabase db = context.openOrCreateDatabase("priletro-encrypted-v2.db", Context.MODE_PRIVATE, null);
        // After every row is moved to owner 8, the read must fail rather than return the value, so
        // a sealed record stays bound to the owner it was written for.
        db.execSQL("UPDATE encrypted_records SET owner=?", new Object[]{"8"});
        db.close();
        assertThrows(Exception.class, () -> get(store, "8", "draft_9"));
    }

    @Test public void clearDropsOnlyThatUsersRecords() throws Exception {
        run(store, "user", "7", "key", "a", "action", "set", "value", "1");
        run(store, "user", "8", "key", "a", "action", "set", "value", "2");
        run(store, "user", "7", "action", "clear");
        assertEquals(JSONObject.NULL, get(store, "7", "a"));
        assertEquals("2", get(store, "8", "a"));
    }

    @Test public void badOwnerOrRecordNameIsRefused() {
        Exception error = assertThrows(Exception.class, () -> get(store, "7", "../chat"));
        assertEquals("Invalid cache key", error.getMessage());
        assertThrows(Exception.class, () -> get(store, "-1", "chat"));
    }
}
