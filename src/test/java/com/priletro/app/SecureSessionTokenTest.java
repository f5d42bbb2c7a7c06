/*
 * Checks how SecureSessionToken keeps the session token in the priletro_notifications preferences.
 * A saved token becomes a v1: record that does not contain the plain text, and a plain legacy
 * token is moved into that record on read. A record with one altered bit yields an empty token and
 * is removed, and saving an empty token clears the token.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionTokenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("priletro_notifications", Context.MODE_PRIVATE);

    /**
     * Runs before each test so SecureSessionToken finds a key store installed.
     */
    @Before public void keystore() { AndroidKeyStoreStandIn.install(); }

    @Test public void tokenIsStoredSealedAndReadBack() {
        assertTrue(SecureSessionToken.put(context, "secret-token"));
        String record = prefs.getString("session_token_encrypted", "");
        assertTrue(record.startsWith("v1:"));
        assertFalse(record.contains("secret-token"));
        assertEquals("secret-token", SecureSessionToken.get(context));
    }

    @Test public void plaintextLegacyTokenIsMigratedOnRead() {
        prefs.edit().putString("token", "legacy").commit();
        assertEquals("legacy", SecureSessionToken.get(context));
        assertFalse(prefs.contains("token"));
        assertTrue(prefs.getString("session_token_encrypted", "").startsWith("v1:"));
    }

    @Test public void alteredRecordGivesNoTokenAndIsDropped() {
        SecureSessionToken.put(context, "secret-token");
        // The record has three colon-separated fields, and the third holds the sealed bytes in
        // Base64.
        String[] parts = prefs.getString("session_token_encrypted", "").split(":");
        byte[] sealed = Base64.decode(parts[2], Base64.NO_WRAP);
        // Flips the lowest bit of the first sealed byte; the two other fields are written back
        // unchanged.
        sealed[0] ^= 1;
        prefs.edit().putString("session_token_encrypted", parts[0] + ":" + parts[1] + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        assertEquals("", SecureSessionToken.get(context));
        assertFalse(prefs.contains("session_token_encrypted"));
    }

    @Test public void savingAnEmptyTokenClearsIt() {
        SecureSessionToken.put(context, "secret-token");
        assertTrue(SecureSessionToken.put(context, ""));
        assertEquals("", SecureSessionToken.get(context));
    }
}
