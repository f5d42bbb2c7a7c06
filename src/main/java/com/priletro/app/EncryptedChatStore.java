/*
 * Keeps per-user string records in a private SQLite table, each sealed with AES-GCM under one
 * 256-bit AES key. execute checks the owner and record name, opens the database and makes sure the
 * table exists. It then clears, removes, stores or reads according to the action field, and closes
 * the database on every path. key() unwraps a stored copy of the AES key with an RSA key held in
 * the Android keystore, or creates and wraps a new one, and caches the result for the life of the
 * object. Both methods are synchronized on the same instance.
 */
package com.priletro.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class EncryptedChatStore {
    private static final String ALIAS = "priletro.chat.wrap.v2";
    private final Context context;
    /**
     * Null until key() first succeeds; after that, every call returns this object without touching
     * the keystore or the file.
     */
    private SecretKey cachedKey;

    public EncryptedChatStore(Context context) { this.context = context; }

    public synchronized JSONObject execute(JSONObject args) throws Exception {
        // key defaults to "state" when absent, while a missing user or action throws JSONException
        // before the database is opened.
        String user = args.getString("user"), key = args.optString("key", "state"), action = args.getString("action");
        // user must be 1 to 18 digits and key 1 to 100 letters, digits, underscores or hyphens;
        // anything else is refused before any storage work.
        if (!user.matches("[0-9]{1,18}") || !key.matches("[a-zA-Z0-9_-]{1,100}")) throw new Exception("Invalid cache key");
        SQLiteDatabase db = context.openOrCreateDatabase("priletro-encrypted-v2.db", Context.MODE_PRIVATE, null);
        try {
            try (Cursor ignored = db.rawQuery("PRAGMA secure_delete=ON", null)) { ignored.moveToFirst(); }
            // The composite primary key allows only one row per owner and record name, which lets
            // set replace a value rather than add a copy.
            db.execSQL("CREATE TABLE IF NOT EXISTS encrypted_records(owner TEXT NOT NULL,record TEXT NOT NULL,nonce BLOB NOT NULL,ciphertext BLOB NOT NULL,PRIMARY KEY(owner,record))");
            // clear ignores key and needs no cipher: it drops every record of this user.
            if ("clear".equals(action)) { db.delete("encrypted_records", "owner=?", new String[]{user}); return new JSONObject().put("ok", true); }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Owner and record name are authenticated with each ciphertext, so a row copied under
            // another owner or name fails GCM verification on get.
            byte[] aad = (user + ":" + key).getBytes("UTF-8");
            if ("remove".equals(action)) { db.delete("encrypted_records", "owner=? AND record=?", new String[]{user, key}); return new JSONObject().put("ok", true); }
            if ("set".equals(action)) {
                String value = args.getString("value");
                // The limit counts UTF-16 chars, not encoded bytes; a 6,000,001-char value is
                // refused before encryption.
                if (value.length() > 6000000) throw new Exception("Local cache full");
                // No IV is passed, so the cipher picks a new one on each init, and getIV() returns
                // it for storage beside the ciphertext.
                cipher.init(Cipher.ENCRYPT_MODE, key()); cipher.updateAAD(aad); byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
                ContentValues row = new ContentValues(); row.put("owner", user); row.put("record", key); row.put("nonce", cipher.getIV()); row.put("ciphertext", encrypted);
                db.insertWithOnConflict("encrypted_records", null, row, SQLiteDatabase.CONFLICT_REPLACE); return new JSONObject().put("ok", true);
            }
            if (!"get".equals(action)) throw new Exception("Unsupported cache operation");
            try (Cursor row = db.query("encrypted_records", new String[]{"nonce","ciphertext"}, "owner=? AND record=?", new String[]{user, key}, null, null, null)) {
                // A missing record comes back as JSON null rather than an error.
                if (!row.moveToFirst()) return new JSONObject().put("value", JSONObject.NULL);
                // The stored nonce is the IV and 128 is the tag length in bits, matching
                // encryption; a changed row makes doFinal throw.
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, row.getBlob(0))); cipher.updateAAD(aad);
                return new JSONObject().put("value", new String(cipher.doFinal(row.getBlob(1)), "UTF-8"));
            }
        } finally { db.close(); }
    }

    public synchronized SecretKey key() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        if (cachedKey != null) return cachedKey;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        if (!ks.containsAlias(ALIAS)) { KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,"AndroidKeyStore"); g.initialize(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_DECRYPT).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP).setDigests(KeyProperties.DIGEST_SHA256).setKeySize(2048).build()); g.generateKeyPair(); }
        // The AES key is stored wrapped with the keystore's RSA key outside of backups
        File wrapped = new File(context.getNoBackupFilesDir(), "chat-key-v2.wrapped");
        // The same OAEP parameters serve both wrapping and unwrapping, so the file only opens with
        // these settings.
        byte[] raw; OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256","MGF1",MGF1ParameterSpec.SHA1,PSource.PSpecified.DEFAULT);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        // If the wrapped file exists, the private key unwraps it back into 32 raw bytes. Otherwise
        // 32 random bytes are encrypted with the certificate's public key, and AtomicFile commits
        // them only after a full write and discards them on failure.
        if (wrapped.exists()) { rsa.init(Cipher.DECRYPT_MODE,(PrivateKey)ks.getKey(ALIAS,null),spec); raw = rsa.doFinal(Files.readAllBytes(wrapped.toPath())); }
        else { raw = new byte[32]; new SecureRandom().nextBytes(raw); rsa.init(Cipher.ENCRYPT_MODE,KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(ks.getCertificate(ALIAS).getPublicKey().getEncoded())),spec); byte[] out=rsa.doFinal(raw); AtomicFile af=new AtomicFile(wrapped); FileOutputStream o=af.startWrite(); try {o.write(out); af.finishWrite(o);}catch(Exception e){af.failWrite(o);throw e;}}
        // raw is zeroed once the key object is built.
        cachedKey = new SecretKeySpec(raw, "AES"); Arrays.fill(raw,(byte)0); return cachedKey;
    }
}
