/*
 * Acts as both background Task and Done callback for one voice-note item identified by a long
 * value. run() loads offline audio for that value, and accept() passes the result to refreshChat
 * with the same value.
 */
package com.priletro.app;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public final class NativeVoiceNotesCallback implements MainActivity.Done, MainActivity.Task {
    public final NativeVoiceNotes notes;

    /**
     * Shared by run() and accept(), so the refresh is given the same value that the load used.
     */
    public final long value;

    public NativeVoiceNotesCallback(NativeVoiceNotes notes, long value) {
        this.notes = notes;
        this.value = value;
    }

    @Override public void accept(JSONObject result) {
        NativeVoiceNotes.refreshChat(notes, value, result);
    }

    /**
     * The long throws list lets keystore, key and cipher exceptions from loadOfflineAudio pass
     * straight through; nothing is caught here, so whatever runs the Task must handle them.
     */
    @Override public JSONObject run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        JSONObject result = NativeVoiceNotes.loadOfflineAudio(notes, value);
        return result;
    }
}
